/*
 * Immutable value of account id, access URL and access token, compared by value.
 */
package com.obtaren.qwnote.sdk.openapi

data class QwenNoteClientCredential(
    val accountId: String,
    val accessUrl: String,
    val accessToken: String,
)
