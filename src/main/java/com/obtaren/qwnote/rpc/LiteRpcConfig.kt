/*
 * Holds per-channel tuning values with defaults, and picks the service base URL for the current
 * runtime environment.
 */
package com.obtaren.qwnote.rpc

import com.obtaren.qwnote.base.api.QNRuntime

data class LiteRpcConfig(
    val regType: String = "1",
    val requestTimeoutMs: Long = 10_000,
    val heartbeatIntervalMs: Long = 10_000,
) {
    companion object {
        const val DOMESTIC_PRE_BASE_URL = "https://pre-minutes.notes-cn.example"
        const val DOMESTIC_RELEASE_BASE_URL = "https://minutes.notes-cn.example"
        const val OVERSEAS_PRE_BASE_URL = "https://pre-minutes.notes-global.example"
        const val OVERSEAS_RELEASE_BASE_URL = "https://minutes.notes-global.example"

        /**
         * Reads QNRuntime.environment on every call, so the URL follows the environment at call
         * time; each of the four environments maps to exactly one constant.
         */
        fun serviceBaseUrl(): String =
            when (QNRuntime.environment) {
                QNRuntime.Environment.PRE -> DOMESTIC_PRE_BASE_URL
                QNRuntime.Environment.RELEASE -> DOMESTIC_RELEASE_BASE_URL
                QNRuntime.Environment.OVERSEAS_PRE -> OVERSEAS_PRE_BASE_URL
                QNRuntime.Environment.OVERSEAS_RELEASE -> OVERSEAS_RELEASE_BASE_URL
            }
    }
}
