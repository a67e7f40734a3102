package com.obtaren.qwnote.sdk.openapi

/** SDK 连接已绑定设备请求。 */
data class QNConnectRequest(
    val deviceId: String,
)
