package com.obtaren.qwnote.sdk.openapi

/**
 * 设备端使用的会话凭据。
 */
class QNDeviceCredential(
    val accountId: String,
    val accessUrl: String,
    val accessToken: String,
)
