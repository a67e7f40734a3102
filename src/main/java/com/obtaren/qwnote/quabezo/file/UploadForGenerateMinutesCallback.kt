/*
 * Continues minutes generation after the file has resolved to a managed cloud file. On success,
 * the request is submitted again with that file's id and account details.
 */
package com.obtaren.qwnote.quabezo.file

import com.obtaren.qwnote.quabezo.QuabezoGenerateMinutesRequest
import com.obtaren.qwnote.quabezo.QuabezoGenerateMinutesResult
import com.obtaren.qwnote.quabezo.QuabezoManagedMinutesFile
import com.obtaren.qwnote.iot.callback.Callback

internal class UploadForGenerateMinutesCallback(
    private val service: QuabezoFileServiceImpl,
    private val request: QuabezoGenerateMinutesRequest,
    private val forceSync: Boolean,
    private val callback: Callback<QuabezoGenerateMinutesResult>
) : Callback<QuabezoManagedMinutesFile> {
    override fun onSuccess(result: QuabezoManagedMinutesFile) {
        // copy keeps every other request field, such as deviceId and fid, unchanged.
        service.submitGenerateMinutes(
            request.copy(
                fileId = result.fileId,
                accountType = result.accountType,
                accountId = result.accountId
            ),
            callback
        )
    }

    override fun onException(code: String, msg: String) {
        // "1204": the file is not yet on the cloud, so sync it from the device first.
        if (code == "1204") {
            // forceSync is passed on unchanged, so the device sync and the upload that follows it
            // use the same setting.
            service.syncForGenerateMinutes(request, forceSync, callback)
        } else {
            service.finishGenerateMinutes(request, code, msg, callback)
        }
    }
}
