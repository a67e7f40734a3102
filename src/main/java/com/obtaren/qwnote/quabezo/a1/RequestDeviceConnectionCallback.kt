/*
 * Converts a device-connection RPC reply into a Unit callback. Transport errors are normalized to
 * a non-null code and reason. A reply that loads still fails unless the server set enableConnect
 * to true.
 */
package com.obtaren.qwnote.quabezo.a1

import com.alibaba.android.dingtalkbase.rpc.RpcRequestHandler
import app.result.ResultErrorFactory
import com.obtaren.qwnote.quabezo.rpc.dingtalk.device_connection.models.RequestDeviceConnectionsResultModel
import com.obtaren.qwnote.iot.callback.Callback

internal class RequestDeviceConnectionCallback(
    private val callback: Callback<Unit>
) : RpcRequestHandler<RequestDeviceConnectionsResultModel>() {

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
        // empty string.
        val rpcReason = resultError.reason ?: throwable?.message ?: ""
        this.callback.onException(rpcCode, rpcReason)
    }

    override fun onLoadSuccess(result: RequestDeviceConnectionsResultModel?) {
        // A null result, and an enableConnect that is false or null, all take the denial branch.
        if (result?.enableConnect == true) {
            callback.onSuccess(Unit)
        } else {
            val rawReason = result?.reason ?: ""
            // A blank server reason, such as only spaces, is replaced by a fixed message, so the
            // caller always gets readable text.
            callback.onException(
                "quabezo_connection_denied",
                if (rawReason.isBlank()) {
                    "device connection denied"
                } else {
                    rawReason
                }
            )
        }
    }
}
