/*
 * Bridges an RPC handler whose success has no payload to a Unit callback. Errors are normalized
 * through ResultErrorFactory into a code and a reason, and any successful load reports Unit.
 */
package com.obtaren.qwnote.quabezo.a1

import com.alibaba.android.dingtalkbase.rpc.RpcRequestHandler
import app.result.ResultErrorFactory
import com.obtaren.qwnote.iot.callback.Callback

internal class ReportDeviceBindStatusCallback(
    private val callback: Callback<Unit>
) : RpcRequestHandler<Void>() {

    override fun onException(code: String, reason: String, throwable: Throwable?) {
        val resultError = ResultErrorFactory.createResultError(
            code,
            "code",
            reason,
            "reason",
            code,
            reason
        )
        // "2" is used when the error carries no code of its own
        val rpcCode = resultError.code ?: "2"
        // The reason is the factory's reason if present, else the throwable's message, else an
        // empty string, so the callback never receives null.
        val rpcReason = resultError.reason ?: throwable?.message ?: ""
        this.callback.onException(rpcCode, rpcReason)
    }

    override fun onLoadSuccess(result: Void?) {
        // The Void result is ignored, because reaching this method is itself the success signal.
        this.callback.onSuccess(Unit)
    }
}
