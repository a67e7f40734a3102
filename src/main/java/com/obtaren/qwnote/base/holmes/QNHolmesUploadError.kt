/*
 * Failure report; only transport failures set archiveFile, leaving the archive on disk.
 */
package com.obtaren.qwnote.base.holmes

import java.io.File

data class QNHolmesUploadError(
    val code: String,
    val message: String,
    val archiveFile: File? = null
)
