/*
 * Handles the reply of a create-minutes-task RPC and reports the minutes id, the mobile URL and
 * the async flag for the requested file to the wrapped callback. Transport errors go through
 * RpcErrorBridge together with the server.
 */
package com.obtaren.qwnote.quabezo.a1

import app.result.RpcErrorBridge
import com.alibaba.android.dingtalkbase.rpc.RpcRequestHandler
import com.obtaren.qwnote.quabezo.QuabezoGenerateMinutesRequest
import com.obtaren.qwnote.quabezo.QuabezoGenerateMinutesResult
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.CreateGenerateMinutesTaskResultModel
import com.obtaren.qwnote.iot.callback.Callback

internal class CreateGenerateMinutesTaskCallback(
    private val callback: Callback<QuabezoGenerateMinutesResult>,
    private val request: QuabezoGenerateMinutesRequest,
    private val server: A1RpcServer,
) : RpcRequestHandler<CreateGenerateMinutesTaskResultModel>() {
    override fun onException(code: String, reason: String, exception: Throwable?) {
        RpcErrorBridge.reportFailure(code, reason, server, callback, exception)
    }

    override fun onLoadSuccess(result: CreateGenerateMinutesTaskResultModel?) {
        val minutesTask = result?.generateMinutesTask
        if (minutesTask == null) {
            callback.onException("quabezo_rpc_invalid_response", "createGenerateMinutesTask response is invalid")
            return
        }
        // The entry whose fileId matches the request is preferred, and the first entry is used
        // otherwise; with no entries at all, both id and URL become empty strings.
        val minutes = minutesTask.minutes.orEmpty().firstOrNull { it.fileId == request.fileId }
            ?: minutesTask.minutes.orEmpty().firstOrNull()
        // async is true only for an explicit true; null counts as false.
        callback.onSuccess(
            QuabezoGenerateMinutesResult(
                minutesId = minutes?.minutesId.orEmpty(),
                resultUrl = minutes?.mobileMinutesUrl.orEmpty(),
                async = minutesTask.async == true,
            )
        )
    }
}
