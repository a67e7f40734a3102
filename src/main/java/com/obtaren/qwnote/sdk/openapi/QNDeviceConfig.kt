package com.obtaren.qwnote.sdk.openapi

/**
 * SDK 环境配置。
 */
class QNDeviceConfig @JvmOverloads constructor(
    val appKey: String,
    val appDeviceId: String,
    val verifySslHostname: Boolean = true,
)
