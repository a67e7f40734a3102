/*
 * Completes an export once its file has been downloaded. It looks the entry up by fileId and fid
 * in the service's repository and then calls executeExport with the stored format and listener.
 * Both a download failure and a missing entry are routed through service.exportFailed.
 */
package com.obtaren.qwnote.quabezo.file

import com.obtaren.qwnote.quabezo.QuabezoFileExportListener
import com.obtaren.qwnote.iot.callback.Callback

internal class PrepareExportFileCallback(
    private val service: QuabezoFileServiceImpl,
    private val fileId: String,
    private val fid: Long,
    private val listener: QuabezoFileExportListener,
    private val exportFormat: String,
) : Callback<String> {
    override fun onException(
        code: String,
        msg: String,
    ) {
        service.exportFailed(code, msg, listener)
    }

    override fun onSuccess(t: String) {
        val repository = service.localFileRepository()
        // The safe call sends a null repository down the same failure branch as a missing entry.
        val file = repository?.fileEntry(fileId, fid)
        if (file == null) {
            service.exportFailed(
                QuabezoFileServiceImpl.ERROR_INVALID_FILE_OPERATION,
                "downloaded file cannot be read",
                listener,
            )
            return
        }
        service.executeExport(file, exportFormat, listener)
    }
}
