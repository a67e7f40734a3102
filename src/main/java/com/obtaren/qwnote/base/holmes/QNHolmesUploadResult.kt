/*
 * Success report; archiveSize is the archive's byte length, measured before upload.
 */
package com.obtaren.qwnote.base.holmes

data class QNHolmesUploadResult(
    val logId: String,
    val objectKey: String,
    val archiveSize: Long
)
