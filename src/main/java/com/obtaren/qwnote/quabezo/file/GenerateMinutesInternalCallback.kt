/*
 * Picks the next step of minutes generation after looking up a managed minutes file for the
 * request. A lookup failure ends the flow through the file service. A found file submits
 * generation directly, while no file starts an upload first.
 */
package com.obtaren.qwnote.quabezo.file

import com.obtaren.qwnote.quabezo.QuabezoGenerateMinutesRequest
import com.obtaren.qwnote.quabezo.QuabezoManagedMinutesFile
import com.obtaren.qwnote.iot.callback.Callback

/** 已有纪要文件时直接提交生成，否则先上传再生成。 */
internal class GenerateMinutesInternalCallback(
    private val fileService: QuabezoFileServiceImpl,
    private val request: QuabezoGenerateMinutesRequest,
    private val autoGenerate: Boolean,
    private val callback: GenerateMinutesResultCallback,
) : Callback<QuabezoManagedMinutesFile?> {

    /** 通知上层失败原因。 */
    override fun onException(code: String, msg: String) {
        fileService.finishGenerateMinutes(request, code, msg, callback)
    }

    /** 通知上层完成当前动作或任务。 */
    override fun onSuccess(t: QuabezoManagedMinutesFile?) {
        if (t != null) {
            // The request is copied with the found file's fileId and account fields, so generation
            // targets the existing file. All other request fields stay as given.
            fileService.submitGenerateMinutes(
                request.copy(
                    fileId = t.fileId,
                    accountType = t.accountType,
                    accountId = t.accountId,
                ),
                callback,
            )
        } else {
            // The upload path receives autoGenerate and the original, unchanged request.
            fileService.uploadForGenerateMinutes(request, autoGenerate, callback)
        }
    }
}
