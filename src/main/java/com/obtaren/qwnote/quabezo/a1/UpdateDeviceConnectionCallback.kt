/*
 * Reports the outcome of a device-connection update as a Unit callback. Errors are reduced to a
 * non-null code and reason, and any load counts as success.
 */
package com.obtaren.qwnote.quabezo.a1

import com.alibaba.android.dingtalkbase.rpc.RpcRequestHandler
import app.result.ResultErrorFactory
import com.obtaren.qwnote.quabezo.rpc.dingtalk.device_connection.models.UpdateDeviceConnectionResultModel
import com.obtaren.qwnote.iot.callback.Callback

internal class UpdateDeviceConnectionCallback(
    private val callback: Callback<Unit>
) : RpcRequestHandler<UpdateDeviceConnectionResultModel>() {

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

    override fun onLoadSuccess(result: UpdateDeviceConnectionResultModel?) {
        // The result model is not checked, so a null result also reports success.
        callback.onSuccess(Unit)
    }
}
