/*
 * Carries the appKey, token and url that one NUI ASR session needs.
 */
package com.obtaren.qwnote.quabezo.melvador

data class NuiMelvaDorAsrCredentials(
    val appKey: String,
    val token: String,
    val url: String
)
