/*
 * Turns the events of a file sync into one result for an export callback: the first completed file
 * triggers the local export of fid, and an error or a batch that ends without a completed file
 * reports failure instead.
 */
package com.obtaren.qwnote.quabezo

internal class ExportFileListener(
    private val fid: Long,
    private val session: QuabezoSessionImpl,
    private val callback: com.obtaren.qwnote.iot.callback.Callback<String>
) : BatchSyncListener {
    // Makes sure the caller's callback is notified only once
    private var completed = false

    override fun onFileProgress(fid: Long, index: Int, count: Int, percent: Int) {}

    override fun onFileComplete(index: Int, count: Int, record: QuabezoSyncedFile) {
        if (!completed) {
            completed = true
            // A false return means nothing was exported, so the caller gets 1014; otherwise the
            // callback went to exportLocalFile and this listener adds nothing.
            if (!session.fileService.exportLocalFile(session.deviceId, fid, callback)) {
                callback.onException(
                    QuabezoErrors.ERROR_FILE_NOT_FOUND,
                    "synced file is unavailable"
                )
            }
        }
    }

    override fun onFileError(fid: Long, index: Int, count: Int, code: String, msg: String) {
        onError(code, msg)
    }

    override fun onAllComplete(success: Int, total: Int) {
        // Only true when no file completed and no error arrived, so a batch that ends without the
        // file still fails once with 1014.
        if (!completed) {
            onError(
                QuabezoErrors.ERROR_FILE_NOT_FOUND,
                "synced file is unavailable"
            )
        }
    }

    override fun onError(code: String, msg: String) {
        if (!completed) {
            completed = true
            callback.onException(code, msg)
        }
    }
}
