/*
 * Key for cached secrets; equal only when all three fields match.
 */
package com.obtaren.qwnote.quabezo

internal data class QuabezoFileEncryptionIdentity(
    val deviceId: String,
    val accountType: Int = -1,
    val accountId: String = "",
)
