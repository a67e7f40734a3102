/*
 * Handles the result of creating cloud file metadata for a local entry. It reports the create_file
 * stage for tracking and saves the returned FileDTO into the local entry through the file service.
 * It then releases the identity from the service's active set and answers the caller.
 */
package com.obtaren.qwnote.quabezo.file

import com.obtaren.qwnote.quabezo.QuabezoFileIdentity
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.FileDTO
import com.obtaren.qwnote.iot.callback.Callback

/** 确保远端文件元信息存在时的回调。 */
private class EnsureCloudFileCallback(
    private val entry: QuabezoFileEntry,
    private val fileService: QuabezoFileServiceImpl,
    private val identity: QuabezoFileIdentity,
    private val callback: Callback<QuabezoFileEntry>,
    private val markUploadFailedOnError: Boolean,
) : Callback<FileDTO> {

    /** 通知上层完成当前动作或任务。 */
    override fun onSuccess(t: FileDTO) {
        entry.trackCloudStage("create_file", true)
        val updated = fileService.updateCloudFile(entry.deviceId, entry.fid, t)
        // A null result means the cloud file was created but could not be saved locally. The
        // caller then gets quabezo_local_store_unavailable instead of success, and no change
        // notification is sent.
        if (updated == null) {
            // The identity is removed on every path, so the file can be worked on again.
            fileService.activeIdentities.remove(identity)
            callback.onException(
                QuabezoFileServiceImpl.ERROR_LOCAL_STORE_UNAVAILABLE,
                "created file cannot be saved",
            )
            return
        }
        fileService.activeIdentities.remove(identity)
        // Listeners receive the fileId from the saved entry, not the one held before creation.
        fileService.notifyFileListChanged(entry.deviceId, entry.fid, updated.fileId)
        callback.onSuccess(updated)
    }

    /** 通知上层失败原因。 */
    override fun onException(code: String, msg: String) {
        entry.trackCloudStage("create_file", false, code, msg)
        // The local record is marked as upload failed only when the caller asked for it, and only
        // if a repository is present.
        if (markUploadFailedOnError) {
            fileService.localFileRepository()?.markUploadFailed(entry.deviceId, entry.fid)
        }
        fileService.activeIdentities.remove(identity)
        fileService.notifyFileListChanged(entry.deviceId, entry.fid, entry.fileId)
        callback.onException(code, msg)
    }
}
