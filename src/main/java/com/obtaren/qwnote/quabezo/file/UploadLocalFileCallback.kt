/*
 * Adapts a cloud upload result into the managed-file callback the caller expects. Failures pass
 * straight through on the thread that reports them. A success moves onto impl.executor, where the
 * stored record from impl.fileInfo for the request's device and fid is used first; the converted
 * cloud file is used only when that lookup returns null.
 */
package com.obtaren.qwnote.quabezo.file

import com.obtaren.qwnote.quabezo.QuabezoManagedMinutesFile
import com.obtaren.qwnote.quabezo.QuabezoUploadRequest
import com.obtaren.qwnote.iot.callback.Callback

internal class UploadLocalFileCallback(
    private val impl: QuabezoFileServiceImpl,
    private val request: QuabezoUploadRequest,
    private val callback: Callback<QuabezoManagedMinutesFile>,
) : Callback<QuabezoCloudMinutesFile> {
    override fun onException(code: String, msg: String) {
        callback.onException(code, msg)
    }

    override fun onSuccess(t: QuabezoCloudMinutesFile) {
        impl.executor.execute {
            notifyUploaded(
                callback = callback,
                impl = impl,
                request = request,
                cloudFile = t,
            )
        }
    }

    companion object {
        private fun notifyUploaded(
            callback: Callback<QuabezoManagedMinutesFile>,
            impl: QuabezoFileServiceImpl,
            request: QuabezoUploadRequest,
            cloudFile: QuabezoCloudMinutesFile,
        ) {
            callback.onSuccess(
                impl.fileInfo(request.deviceId, request.fid)
                    ?: cloudFile.toManagedFile()
            )
        }
    }
}
