/*
 * Immutable export request record; when omitted, fileSize defaults to zero and encrypted to false.
 */
package com.obtaren.qwnote.quabezo

data class QuabezoCloudExportRequest(
    val deviceId: String,
    val fid: Long,
    val fileId: String,
    val accountType: Int,
    val accountId: String,
    val durationMs: Long,
    val fileSize: Long = 0,
    val encrypted: Boolean = false
)
