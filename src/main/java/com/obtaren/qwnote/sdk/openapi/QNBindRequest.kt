package com.obtaren.qwnote.sdk.openapi

/**
 * SDK 绑定请求。
 *
 * @param deviceType 设备类型，默认为 `UNKNOWN`。
 */
data class QNBindRequest @JvmOverloads constructor(
    val sn: String,
    val deviceType: QNDeviceType = QNDeviceType.UNKNOWN,
)
