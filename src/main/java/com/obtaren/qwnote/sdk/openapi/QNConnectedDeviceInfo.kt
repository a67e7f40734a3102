package com.obtaren.qwnote.sdk.openapi

/** 已连接设备快照。 */
data class QNConnectedDeviceInfo(
    val deviceId: String,
    val sn: String,
    val name: String,
    val deviceType: QNDeviceType,
    val firmwareVersion: String? = null,
)
