/*
 * Turns export listener events into a Callback result. The finished file path goes to onSuccess,
 * an error's code and message go to onException, and progress reports are ignored.
 */
package com.obtaren.qwnote.quabezo.file

import com.obtaren.qwnote.quabezo.QuabezoFileExportListener
import com.obtaren.qwnote.iot.callback.Callback

/** 将监听器回调桥接到 [Callback]。 */
internal class ExportLocalFileListener(
    private val callback: Callback<String>,
) : QuabezoFileExportListener {

    /** 通知上层失败原因。 */
    override fun onError(code: String, message: String) {
        callback.onException(code, message)
    }

    /** 通知上层导出或执行进度。 */
    override fun onProgress(percent: Int, message: String) = Unit

    /** 通知上层完成当前动作或任务。 */
    override fun onSuccess(filePath: String) {
        callback.onSuccess(filePath)
    }
}
