/*
 * Handles the server's reply to a minutes-creation request. A reply with a blank minutesId that is
 * not async is reported as a failed task and returned as invalid. An async reply notifies that
 * generation was accepted. A synchronous reply writes the minutes result into the repository and
 * notifies that the file list changed. Both then report task success, clean up the local incognito
 * entry if one exists, and forward the result. Request errors go through trackGenerateMinutes
 * rather than reportGenerateMinutesTask.
 */
package com.obtaren.qwnote.quabezo.file

import com.obtaren.qwnote.quabezo.QuabezoGenerateMinutesRequest
import com.obtaren.qwnote.quabezo.QuabezoGenerateMinutesResult
import com.obtaren.qwnote.iot.callback.Callback

internal class RequestGenerateMinutesCallback(
    private val service: QuabezoFileServiceImpl,
    private val request: QuabezoGenerateMinutesRequest,
    private val callback: Callback<QuabezoGenerateMinutesResult>,
) : Callback<QuabezoGenerateMinutesResult> {
    override fun onSuccess(t: QuabezoGenerateMinutesResult) {
        // A blank minutesId is accepted only for async replies. For example, minutesId "" with
        // async false is rejected, while "" with async true is accepted.
        if (t.minutesId.isBlank() && !t.async) {
            service.trackGenerateMinutes(
                request = request,
                isSuccess = false,
                errorCode = QuabezoFileServiceImpl.ERROR_MINUTES_RESPONSE,
                reason = "",
            )
            callback.onException(
                QuabezoFileServiceImpl.ERROR_MINUTES_RESPONSE,
                "createGenerateMinutesTask response is invalid",
            )
            return
        }
        if (t.async) {
            service.notifyMinutesGenerationAccepted(
                deviceId = request.deviceId,
                fid = request.fid,
                fileId = request.fileId,
                minutesId = t.minutesId,
            )
        } else {
            // If there is no repository, the result is not stored, but the file-list change is
            // still announced.
            val repository = service.localFileRepository()
            repository?.applyMinutesResult(
                deviceId = request.deviceId,
                fid = request.fid,
                minutesId = t.minutesId,
                minutesUrl = t.resultUrl,
            )
            service.notifyFileListChanged(
                deviceId = request.deviceId,
                fid = request.fid,
                reason = request.fileId,
            )
        }
        service.trackGenerateMinutes(
            request = request,
            isSuccess = true,
            errorCode = "",
            reason = "",
        )
        // The entry is fetched again after the update, and cleanup runs only when both the
        // repository and the entry are present.
        val repository = service.localFileRepository()
        val entry = repository?.fileEntry(request.deviceId, request.fid)
        if (repository != null && entry != null) {
            service.cleanupIncognitoFile(
                repository = repository,
                entry = entry,
                session = null,
            )
        }
        // The caller is notified only after reporting and cleanup have run.
        callback.onSuccess(t)
    }

    override fun onException(
        code: String,
        msg: String,
    ) {
        service.trackGenerateMinutes(
            request = request,
            isSuccess = false,
            errorCode = code,
            reason = msg,
        )
        callback.onException(code, msg)
    }
}
