/*
 * Maps an unbind RPC into a Unit callback. Failures are normalized to a non-null code and reason,
 * and any load counts as success whatever its payload.
 */
package com.obtaren.qwnote.quabezo.a1

import com.alibaba.android.dingtalkbase.rpc.RpcRequestHandler
import app.result.ResultErrorFactory
import com.obtaren.qwnote.quabezo.rpc.dingtalk.device.models.DeviceUnBindResultModel
import com.obtaren.qwnote.iot.callback.Callback

internal class UnbindV3Callback(
    private val callback: Callback<Unit>
) : RpcRequestHandler<DeviceUnBindResultModel>() {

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

    override fun onLoadSuccess(result: DeviceUnBindResultModel?) {
        // The result model is not inspected, so even a null result reports success.
        callback.onSuccess(Unit)
    }
}
