/*
 * Receives the transport result of a cancel-sync request for one file and logs it with the file's
 * ids. It then posts the matching success or failure to the caller's callback on the given
 * Handler's thread. As a result, the caller's code never runs on the thread that delivered the
 * transport result.
 */
package com.obtaren.qwnote.quabezo.file

import android.os.Handler
import com.obtaren.qwnote.quabezo.QuabezoFileIdentity
import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils

/** 取消同步传输层结果回调。 */
private class CancelSyncResultCallback(
    private val identity: QuabezoFileIdentity,
    private val handler: Handler,
    private val callback: Callback<Unit>,
) : Callback<Unit> {

    /** 通知上层完成当前动作或任务。 */
    override fun onSuccess(t: Unit) {
        QuabezoTraceUtils.i(
            "QuabezoFileService",
            "[cancelSync] success deviceId=${identity.deviceId} fid=${identity.fid}",
        )
        // Posting instead of calling directly moves the caller's callback onto the Handler's
        // looper thread. The log line above still runs on the delivering thread.
        handler.post {
            runSuccessCallback(callback)
        }
    }

    /** 通知上层失败原因。 */
    override fun onException(code: String, msg: String) {
        QuabezoTraceUtils.i(
            "QuabezoFileService",
            "[cancelSync] transport failed fid=${identity.fid} code=$code",
        )
        // The failure is forwarded with the transport's code and message unchanged.
        handler.post {
            runExceptionCallback(callback, code, msg)
        }
    }

    /** 在 Handler 线程上转发给上层的回调。 */
    private companion object {
        /** 执行上层成功回调。 */
        fun runSuccessCallback(callback: Callback<Unit>) {
            callback.onSuccess(Unit)
        }

        /** 执行上层异常回调。 */
        fun runExceptionCallback(callback: Callback<Unit>, code: String, msg: String) {
            callback.onException(code, msg)
        }
    }
}
