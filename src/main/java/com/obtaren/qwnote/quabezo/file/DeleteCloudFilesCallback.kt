/*
 * Result sink for a background cloud-file delete. Success is ignored, and failure is only logged
 * as an error with the target's fid, code and message, so nothing is reported back to any caller.
 */
package com.obtaren.qwnote.quabezo.file

import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils

/** 后台删除云端文件的回调，记录错误日志。 */
private class DeleteCloudFilesCallback(
    private val target: QuabezoFileServiceImpl.FileOperationTarget,
) : Callback<Unit> {

    /** 成功回调：无需额外操作。 */
    override fun onSuccess(t: Unit) = Unit

    /** 异常回调：记录删除失败日志。 */
    override fun onException(code: String, msg: String) {
        QuabezoTraceUtils.e(
            "QuabezoFileService",
            "[deleteCloudFilesFromDevice] failed fid=${target.fid} code=$code msg=$msg"
        )
    }
}
