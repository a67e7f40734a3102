/*
 * Immutable scan result; only deviceId is optional, defaulting to an empty string.
 */
package com.obtaren.qwnote.sdk.openapi

data class QNScannedDevice(
    val sn: String,
    val name: String,
    val deviceType: QNDeviceType,
    val rssi: Int,
    val deviceId: String = "",
)
