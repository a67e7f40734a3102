/*
 * Runs a log upload in two stages: it archives the requested time range, then hands the resulting
 * file to a transport. A missing transport fails at once on the caller's thread. Otherwise
 * archiving and upload run on the executor, so later callbacks come from the executor or the
 * transport. UploadArchiveCallback relays the transport's progress and outcome to the caller.
 */
package com.obtaren.qwnote.base.holmes

import java.io.File
import java.util.concurrent.Executor

internal class QNHolmesUploadCoordinator(
    private val archive: (Long, Long) -> QNHolmesArchiveResult,
    private val executor: Executor,
    private val transportProvider: () -> QNHolmesUploadTransport?
) {
    /**
     * The default transport comes from transportProvider on every call, so a transport registered
     * after this coordinator was built is still picked up.
     */
    fun upload(
        fromMillis: Long,
        toMillis: Long,
        callback: QNHolmesUploadCallback,
        uploadTransport: QNHolmesUploadTransport? = transportProvider()
    ) {
        if (uploadTransport == null) {
            callback.onFailure(
                QNHolmesUploadError(
                    QNHolmesUploadCoordinator.ERROR_TRANSPORT_NOT_INITIALIZED,
                    "Holmes upload transport is not initialized"
                )
            )
            return
        }

        executor.execute {
            archiveAndUpload(fromMillis, toMillis, callback, uploadTransport)
        }
    }

    private companion object {
        const val ERROR_TRANSPORT_NOT_INITIALIZED = "qwennote_holmes_upload_not_initialized"
        const val ERROR_ARCHIVE_FAILED = "qwennote_holmes_archive_failed"
    }

    private fun archiveAndUpload(
        fromMillis: Long,
        toMillis: Long,
        callback: QNHolmesUploadCallback,
        uploadTransport: QNHolmesUploadTransport
    ) {
        when (val archiveResult = archive.invoke(fromMillis, toMillis)) {
            is QNHolmesArchiveResult.Failure -> {
                callback.onFailure(
                    QNHolmesUploadError(
                        QNHolmesUploadCoordinator.ERROR_ARCHIVE_FAILED,
                        archiveResult.reason
                    )
                )
            }

            is QNHolmesArchiveResult.Success -> {
                val archiveFile = archiveResult.file
                // The length is read before upload so the reported size is still available after
                // the file is deleted on success.
                val archiveLength = archiveFile.length()
                uploadTransport.upload(
                    archiveFile,
                    UploadArchiveCallback(callback, archiveFile, archiveLength)
                )
            }
        }
    }
}
