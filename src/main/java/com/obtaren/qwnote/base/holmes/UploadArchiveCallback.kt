/*
 * Adapts transport events for the caller: it clamps progress, deletes the archive and reports its
 * earlier size on success, and on failure returns the still-present file inside the error.
 */
package com.obtaren.qwnote.base.holmes

import java.io.File

internal class UploadArchiveCallback(
    private val callback: QNHolmesUploadCallback,
    private val archiveFile: File,
    private val archiveSize: Long
) : QNHolmesUploadTransportCallback {
    override fun onProgress(progress: Int) {
        // Values outside the range are pinned: 130 becomes 100 and -5 becomes 0.
        callback.onProgress(progress.coerceIn(0, 100))
    }

    override fun onSuccess(logId: String, objectKey: String) {
        archiveFile.delete()
        callback.onSuccess(
            QNHolmesUploadResult(
                logId = logId,
                objectKey = objectKey,
                archiveSize = archiveSize
            )
        )
    }

    override fun onFailure(code: String, message: String) {
        callback.onFailure(
            QNHolmesUploadError(
                code = code,
                message = message,
                archiveFile = archiveFile
            )
        )
    }
}
