/*
 * Carries an account id with access and refresh tokens; the expiry time and account source default
 * to null.
 */
package com.obtaren.qwnote.account

data class AccountLoginResponse(
    val accountId: String,
    val accessToken: String,
    val refreshToken: String,
    val accessTokenExpireAtMs: Long? = null,
    val newAccount: Boolean,
    val metaLinkEndpoint: String?,
    val accountSource: String? = null
)
