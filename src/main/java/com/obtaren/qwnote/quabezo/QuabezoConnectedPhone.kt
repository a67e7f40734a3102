package com.obtaren.qwnote.quabezo

/**
 * 当前已经连接成功
 * 的手机。
 */
data class QuabezoConnectedPhone(
    val deviceId: String,
    val phoneDeviceId: String,
    val phoneName: String,
    val deviceSn: String = "",
    val appType: String = "",
)
