/*
 * Pairs an identity provider with its ID token and an optional nonce.
 */
package com.obtaren.qwnote.account

data class ThirdPartyLoginCredential(
    val provider: ThirdPartyIdentityProvider,
    val idToken: String,
    val nonce: String? = null,
)
