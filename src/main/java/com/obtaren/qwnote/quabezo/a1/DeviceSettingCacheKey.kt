/*
 * Identifies one cached setting; scope() drops settingKey so entries can be grouped per account
 * and device.
 */
package com.obtaren.qwnote.quabezo.a1

data class DeviceSettingCacheKey(
    val accountType: Int,
    val accountId: String,
    val deviceId: String,
    val settingKey: String,
) {
    fun scope(): DeviceSettingCacheScope = DeviceSettingCacheScope(
        accountType,
        accountId,
        deviceId
    )
}
