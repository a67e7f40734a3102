package com.obtaren.qwnote.sdk.openapi

/**
 * 已绑定设备快照。
 */
data class QNBoundDevice @JvmOverloads constructor(
    val deviceId: String,
    val sn: String,
    val name: String,
    val deviceType: QNDeviceType,
    val firmwareVersion: String? = null,
)
