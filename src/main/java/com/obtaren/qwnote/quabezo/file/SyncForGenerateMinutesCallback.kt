/*
 * Continues minutes generation once the device's file list has been queried. It looks for the
 * requested fid, then either syncs that file from the device or ends the request with a not-found
 * result.
 */
package com.obtaren.qwnote.quabezo.file

import com.obtaren.qwnote.quabezo.QuabezoDeviceFile
import com.obtaren.qwnote.quabezo.QuabezoGenerateMinutesRequest
import com.obtaren.qwnote.quabezo.QuabezoGenerateMinutesResult
import com.obtaren.qwnote.quabezo.QuabezoSessionImpl
import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils

internal class SyncForGenerateMinutesCallback(
    private val service: QuabezoFileServiceImpl,
    private val request: QuabezoGenerateMinutesRequest,
    private val callback: Callback<QuabezoGenerateMinutesResult>,
    private val session: QuabezoSessionImpl,
    private val forceSync: Boolean
) : Callback<List<QuabezoDeviceFile>> {
    override fun onSuccess(result: List<QuabezoDeviceFile>) {
        // Only the first entry with a matching fid is used. An empty list also takes the not-found
        // branch.
        val deviceFile = result.firstOrNull { it.fid == request.fid }
        if (deviceFile == null) {
            service.finishGenerateMinutes(request, "1202", "file does not exist", callback)
        } else {
            service.syncDeviceFileForGenerateMinutes(session, deviceFile, request, forceSync, callback)
        }
    }

    override fun onException(code: String, msg: String) {
        QuabezoTraceUtils.w(
            "QuabezoFileService",
            "[generateMinutes] query device file failed deviceId=${request.deviceId} fid=${request.fid} code=$code message=$msg"
        )
        // A failed query reaches the caller as the same "1202" not-found outcome. The real code
        // and message appear only in the trace log.
        service.finishGenerateMinutes(request, "1202", "file does not exist", callback)
    }
}
