/*
 * Carries a device id plus an account type and id, defaulting to -1 and empty.
 */
package com.obtaren.qwnote.quabezo.melvador

data class MelvaDorAsrRequest(
    val deviceId: String,
    val accountType: Int = -1,
    val accountId: String = ""
)
