/*
 * Holds the tokens, expiry and endpoint that the credentials store persists and restores.
 */
package com.obtaren.qwnote.account

internal data class StoredCredentials(
    val accountId: String,
    val accessToken: String,
    val refreshToken: String,
    val metaLinkEndpoint: String,
    val accessTokenExpireAtMs: Long? = null,
    val external: Boolean = false,
)
