/*
 * A device's connection state to a phone. Fields after state default to empty strings, or -1 for
 * accountType, when not supplied.
 */
package com.obtaren.qwnote.quabezo

data class QuabezoDeviceConnection(
    val deviceId: String,
    val phoneDeviceId: String,
    val phoneName: String,
    val state: Int,
    val connectionId: String = "",
    val accountType: Int = -1,
    val accountId: String = "",
    val connectUid: String = "",
    val appType: String = "",
)
