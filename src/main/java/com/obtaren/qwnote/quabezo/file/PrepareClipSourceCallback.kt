/*
 * Links a completed download to clip-source resolution. On success it ignores the delivered
 * string, looks the file up in the repository by the request's deviceId and fid, and hands the
 * entry to QuabezoFileServiceImpl.resolveClipSource. A missing entry becomes an invalid-operation
 * error, and upstream failures pass through unchanged.
 */
package com.obtaren.qwnote.quabezo.file

import com.obtaren.qwnote.quabezo.QuabezoClipRequest
import com.obtaren.qwnote.quabezo.QuabezoClipSource
import com.obtaren.qwnote.iot.callback.Callback

internal class PrepareClipSourceCallback(
    private val repository: QuabezoLocalFileRepository,
    private val request: QuabezoClipRequest,
    private val callback: Callback<QuabezoClipSource>,
) : Callback<String> {
    override fun onSuccess(t: String) {
        val entry = repository.fileEntry(request.deviceId, request.fid)
        if (entry == null) {
            callback.onException(
                QuabezoFileServiceImpl.ERROR_INVALID_FILE_OPERATION,
                "downloaded clip source cannot be read",
            )
            return
        }
        QuabezoFileServiceImpl.deliverClipSource(callback, request, entry)
    }

    override fun onException(
        code: String,
        msg: String,
    ) {
        callback.onException(code, msg)
    }
}
