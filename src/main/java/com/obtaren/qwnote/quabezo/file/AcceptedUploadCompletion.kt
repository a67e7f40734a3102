/*
 * Final callback of a queued upload task. It records the outcome in the service's upload state,
 * runs onDone, and then notifies the optional caller callback.
 */
package com.obtaren.qwnote.quabezo.file

import com.obtaren.qwnote.quabezo.QuabezoFileIdentity
import com.obtaren.qwnote.quabezo.FileUploadState
import com.obtaren.qwnote.quabezo.QuabezoManagedMinutesFile
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.FileDTO
import com.obtaren.qwnote.iot.callback.Callback

/** 上传任务结束时更新上传状态并转发结果。 */
internal class AcceptedUploadCompletion(
    private val fileService: QuabezoFileServiceImpl,
    private val identity: QuabezoFileIdentity,
    private val onDone: () -> Unit,
    private val callback: Callback<QuabezoCloudMinutesFile>?,
) : Callback<QuabezoManagedMinutesFile> {

    /** 通知上层失败原因。 */
    override fun onException(code: String, msg: String) {
        // The state is updated before onDone and the caller run, so they see the finished state.
        // The failure code and message are stored with it.
        fileService.fileUploadState.taskFinished(identity, FileUploadState.UploadFailed, code, msg)
        onDone()
        // The callback may be null; the outcome then lives only in the upload state.
        callback?.onException(code, msg)
    }

    /** 通知上层完成当前动作或任务。 */
    override fun onSuccess(t: QuabezoManagedMinutesFile) {
        fileService.fileUploadState.taskFinished(identity, FileUploadState.Uploaded)
        onDone()
        callback?.onSuccess(QuabezoCloudMinutesFile(FileDTO().apply { fileId = t.fileId; fileName = t.fileName }, t.deviceId, t.fid))
    }
}
