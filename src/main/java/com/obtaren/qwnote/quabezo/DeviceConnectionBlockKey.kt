package com.obtaren.qwnote.quabezo

/**
 * Data-class equality compares all four fields, so a lookup matches only on every one.
 */
internal data class DeviceConnectionBlockKey(
    val accountType: Int,
    val accountId: String,
    val deviceId: String,
    val phoneDeviceId: String,
)
