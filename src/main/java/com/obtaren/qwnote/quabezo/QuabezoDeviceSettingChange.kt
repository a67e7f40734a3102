/*
 * Names the device and the setting key that changed, not the value.
 */
package com.obtaren.qwnote.quabezo

data class QuabezoDeviceSettingChange(
    val deviceId: String,
    val settingKey: String,
)
