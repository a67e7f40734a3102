/*
 * Wraps an upload callback to add diagnostics before forwarding the result. Every failure is
 * logged and passed on, and a success is traced with the resulting fileId. Both paths run on
 * whichever thread reports the result, and they forward the code, message or file unchanged.
 */
package com.obtaren.qwnote.quabezo.file

import com.obtaren.qwnote.quabezo.QuabezoFileIdentity
import com.obtaren.qwnote.quabezo.QuabezoManagedMinutesFile
import com.obtaren.qwnote.quabezo.QuabezoUploadRequest
import com.obtaren.qwnote.framework.diagnostics.clientalarm.QNAlarmCode
import com.obtaren.qwnote.framework.diagnostics.clientalarm.QNAlarmManager
import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import quabezo.internal.QuabezoLogger

internal class UploadResultCallback(
    private val impl: QuabezoFileServiceImpl,
    private val request: QuabezoUploadRequest,
    private val callback: Callback<QuabezoManagedMinutesFile>,
) : Callback<QuabezoManagedMinutesFile> {
    override fun onException(code: String, msg: String) {
        // The failure alarm is skipped when the error says an upload is already running, or when
        // minutes generation is in progress for the same device and fid. Those failures are only
        // logged and forwarded.
        if (code != QuabezoFileServiceImpl.ERROR_UPLOAD_RUNNING &&
            !impl.generateMinutesState.isGenerating(
                QuabezoFileIdentity(request.deviceId, fid = request.fid)
            )
        ) {
            QNAlarmManager.report(
                QNAlarmCode.DEVICE_FILE_UPLOAD_FAILED,
                mapOf("stage" to "upload", "errorCode" to code),
            )
        }
        QuabezoLogger.logError(
            StringBuilder("[uploadFile] failed deviceId=").append(request.deviceId).append(" fid=")
                .append(request.fid).append(" code=").append(code).append(" msg="),
            msg,
            "QuabezoFileService",
        )
        callback.onException(code, msg)
    }

    override fun onSuccess(t: QuabezoManagedMinutesFile) {
        QuabezoTraceUtils.i("QuabezoFileService", "[uploadFile] success deviceId=${request.deviceId} fid=${request.fid} fileId=${t.fileId}")
        callback.onSuccess(t)
    }
}
