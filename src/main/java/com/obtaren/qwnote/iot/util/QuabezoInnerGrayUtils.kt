/*
 * Reads feature switches from the registered GrayConfigService, which is looked up again on each
 * call, and falls back to the built-in default when the service or the value is missing. The scan
 * duration accepts only a positive integer string: "30" gives 30, while "0" or "abc" gives 15.
 */
package com.obtaren.qwnote.iot.util

import com.obtaren.qwnote.base.api.QNServiceRegistry
import com.obtaren.qwnote.framework.clientconfig.GrayConfigService

object QuabezoInnerGrayUtils {
    private fun gray(): GrayConfigService? = QNServiceRegistry.getOrNull(GrayConfigService::class.java)

    @JvmStatic
    fun getScanDuration(): Int =
        gray()?.getString("quabezo_scan_duration_seconds", "15")?.toIntOrNull()?.takeIf { it > 0 } ?: 15

    @JvmStatic
    fun enableA1OptDarkMode(): Boolean = gray()?.getBoolean("quabezo_a1_opt_dark_mode", false) ?: false

    @JvmStatic
    fun enableA1ProBleConnParamAuto(): Boolean = gray()?.getBoolean("quabezo_a1_pro_ble_conn_param_auto", true) ?: true

    @JvmStatic
    fun enableA1OptConnectDevice(): Boolean = gray()?.getBoolean("quabezo_a1_opt_connect_device", true) ?: true
}
