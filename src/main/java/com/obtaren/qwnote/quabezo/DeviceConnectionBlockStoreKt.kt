/*
 * Builds a block key from a bound device and this phone's id. It returns null unless devId parses
 * to a positive long, accountType is not -1, and accountId and phoneDeviceId are non-blank.
 */
@file:JvmName("DeviceConnectionBlockStoreKt")

package com.obtaren.qwnote.quabezo

internal fun BoundDevice.deviceConnectionBlockKey(phoneDeviceId: String): DeviceConnectionBlockKey? {
    devId.toLongOrNull()?.takeIf { it > 0L } ?: return null
    if (accountType == -1 || accountId.isBlank() || phoneDeviceId.isBlank()) {
        return null
    }
    return DeviceConnectionBlockKey(
        accountType = accountType,
        accountId = accountId,
        deviceId = devId,
        phoneDeviceId = phoneDeviceId,
    )
}
