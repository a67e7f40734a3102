/*
 * Immutable record of one locally stored device file; only createdAtMs may be null.
 */
package com.obtaren.qwnote.sdk.openapi

data class QNLocalFile(
    val deviceId: String,
    val fid: String,
    val createdAtMs: Long?,
    val durationMs: Long,
    val sizeBytes: Long,
    val filePath: String,
    val isEncrypted: Boolean,
    val isIncognitoMode: Boolean,
)
