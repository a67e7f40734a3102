/*
 * Groups cache entries by account type, account id and device id.
 */
package com.obtaren.qwnote.quabezo.a1

data class DeviceSettingCacheScope(
    val accountType: Int,
    val accountId: String,
    val deviceId: String,
)
