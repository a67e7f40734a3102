/*
 * Converts a bind-and-activate RPC reply into either a BindAndActiveResult or a failure on the
 * wrapped callback. The reply supplies only the server-side fields, so the device name and account
 * fields held since construction are added to the result.
 */
package com.obtaren.qwnote.quabezo.a1

import app.result.ResultErrorFactory
import com.alibaba.android.dingtalkbase.rpc.RpcRequestHandler
import com.obtaren.qwnote.quabezo.BindAndActiveResult
import com.obtaren.qwnote.quabezo.rpc.dingtalk.device.models.BindDeviceModel
import com.obtaren.qwnote.iot.callback.Callback

internal class BindAndActiveCallback(
    private val corpId: String,
    private val devServId: Int,
    private val currentAccountId: String?,
    private val callback: Callback<BindAndActiveResult>,
) : RpcRequestHandler<BindDeviceModel>() {
    override fun onException(code: String, reason: String, exception: Throwable?) {
        val error = ResultErrorFactory.createResultError(code, "code", reason, "reason", code, reason)
        // A null code from the error factory becomes "2", and a null reason falls back to the
        // exception message or an empty string.
        callback.onException(error.code ?: "2", error.reason ?: exception?.message.orEmpty())
    }

    override fun onLoadSuccess(result: BindDeviceModel?) {
        val devId = result?.devId?.toString()
        val activeCode = result?.activeCode.orEmpty()
        // A missing or blank device id, or an empty activation code, fails with "2" instead of
        // producing a partial result.
        if (devId.isNullOrBlank() || activeCode.isEmpty()) {
            callback.onException("2", "bindAndActive result is invalid")
            return
        }
        // bindAt comes from extInfo "timestamp" when it parses as a Long, so "123" gives 123; a
        // missing or non-numeric value falls back to the current time in epoch seconds.
        val bindAt = result?.extInfo?.get("timestamp")?.toLongOrNull() ?: (System.currentTimeMillis() / 1000L)
        callback.onSuccess(
            BindAndActiveResult(
                devId = devId,
                activeCode = activeCode,
                corpId = corpId,
                timestamp = bindAt,
                bindTargetType = 1,
                bindTargetId = currentAccountId.orEmpty(),
                devServId = devServId,
                hardwareEdition = result?.hardwareEdition,
            )
        )
    }
}
