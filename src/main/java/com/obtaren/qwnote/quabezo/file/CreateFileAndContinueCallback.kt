/*
 * Links cloud file creation to the rest of the upload. On success, it hands the created entry and
 * the upload storage back to the file service to continue. A failure goes straight to the caller,
 * and the continuation is never called.
 */
package com.obtaren.qwnote.quabezo.file

import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.quabezo.QuabezoManagedMinutesFile

/** 云端文件创建完成后继续上传流程的回调。 */
private class CreateFileAndContinueCallback(
    private val fileService: QuabezoFileServiceImpl,
    private val uploadStorage: QuabezoFileUploadStorage,
    private val callback: Callback<QuabezoManagedMinutesFile>,
) : Callback<QuabezoFileEntry> {

    /** 通知上层失败原因。 */
    override fun onException(code: String, msg: String) {
        callback.onException(code, msg)
    }

    /** 通知上层完成当前动作或任务。 */
    override fun onSuccess(t: QuabezoFileEntry) {
        fileService.continueAfterFileCreated(t, uploadStorage, callback)
    }
}
