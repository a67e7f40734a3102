package com.demo.a1direct

/**
 * SDK 接入凭证。
 */
data class SdkCredential(
    val appKey: String,
    val accountId: String,
    val accessUrl: String,
    val accessToken: String,
    val accessTokenExpireAt: Long,
)
