/*
 * Describes one local minutes recording file; defaults assume an unknown account, unencrypted, not
 * incognito, already synced, zero duration.
 */
package com.obtaren.qwnote.quabezo

data class QuabezoLocalMinutesFile(
    val fid: Long,
    val path: String,
    val sizeBytes: Long,
    val deviceId: String = "",
    val fileId: String = "",
    val accountType: Int = ACCOUNT_TYPE_UNKNOWN,
    val accountId: String = "",
    val isEncrypted: Boolean = false,
    val isIncognitoMode: Boolean = false,
    val hasSynced: Boolean = true,
    val createdAtMs: Long? = null,
    val durationMs: Long = 0L,
)
