/*
 * Adapts a callback that expects file identities so it can receive resolved operation targets. On
 * success, it maps each target to its identity, keeping the order, and it passes failures through
 * unchanged.
 */
package com.obtaren.qwnote.quabezo.file

import com.obtaren.qwnote.quabezo.QuabezoFileIdentity
import com.obtaren.qwnote.iot.callback.Callback

/** 解析文件操作目标后的回调包装。 */
internal class FileOperationTargetCallback(
    private val callback: Callback<List<QuabezoFileIdentity>>,
) : Callback<List<QuabezoFileServiceImpl.FileOperationTarget>> {

    /** 通知上层完成当前动作或任务。 */
    override fun onSuccess(t: List<QuabezoFileServiceImpl.FileOperationTarget>) {
        // An empty target list yields an empty identity list.
        callback.onSuccess(t.map { target -> target.identity })
    }

    /** 通知上层失败原因。 */
    override fun onException(code: String, msg: String) {
        callback.onException(code, msg)
    }
}
