/*
 * Relays the upload of one file entry. Progress goes to the service's upload state. The outcome
 * updates the local repository, announces a file-list change and then reaches the caller's
 * callback.
 */
package com.obtaren.qwnote.quabezo.file

import com.obtaren.qwnote.quabezo.QuabezoFileIdentity
import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils

internal class UploadA1FileCallback(
    private val service: QuabezoFileServiceImpl,
    private val identity: QuabezoFileIdentity,
    private val entry: QuabezoFileEntry,
    private val callback: Callback<QuabezoCloudMinutesFile>
) : QuabezoFileUploadCallback {
    override fun onProgress(progress: Int) {
        service.fileUploadState.uploadProgress(identity, progress)
    }

    override fun onSuccess(result: QuabezoFileUploadResult) {
        val fileDTO = result.fileDTO
        // The cloud file is stored and the upload is marked complete before the change notice is
        // sent. The repository step is skipped when localFileRepository() returns null.
        service.updateCloudFile(entry.deviceId, entry.fid, fileDTO)
        service.localFileRepository()?.markUploadCompleted(entry.deviceId, entry.fid)
        service.notifyFileListChanged(entry.deviceId, entry.fid, entry.fileId)
        QuabezoTraceUtils.i(
            "QuabezoFileService",
            "[uploadA1File] success fid=${entry.fid} fileId=${entry.fileId}"
        )
        // The result links the cloud file back to the device and fid it came from.
        callback.onSuccess(
            QuabezoCloudMinutesFile(
                fileDTO = fileDTO,
                fallbackDeviceId = entry.deviceId,
                fallbackFid = entry.fid
            )
        )
    }

    override fun onFailure(code: String, message: String) {
        // The failed state is recorded and announced before the caller hears the error.
        service.localFileRepository()?.markUploadFailed(entry.deviceId, entry.fid)
        service.notifyFileListChanged(entry.deviceId, entry.fid, entry.fileId)
        QuabezoTraceUtils.w(
            "QuabezoFileService",
            "[uploadA1File] failed fid=${entry.fid} code=$code msg=$message"
        )
        callback.onException(code, message)
    }
}
