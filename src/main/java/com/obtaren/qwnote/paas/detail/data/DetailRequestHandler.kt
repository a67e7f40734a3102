/*
 * Bridges any RPC result to a QNCallback, treating a null body as error -4 and handing the caller
 * the response model unchanged. Errors go to ErrorReporter along with the caller's callback.
 */
package com.obtaren.qwnote.paas.detail.data

import com.alibaba.android.dingtalkbase.rpc.RpcRequestHandler
import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesDetailByMinuteIdRspModel
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesTaskDetailModelV2
import com.obtaren.qwnote.paas.home.sync.HardwareFileInfoDispatcher

import app.account.util.ErrorReporter

class DetailRequestHandler<T>(
    private val callback: QNCallback<T>,
) : RpcRequestHandler<T>() {
    override fun onException(code: String, reason: String, throwable: Throwable?) {
        ErrorReporter.reportError(code, reason, reason, callback)
    }

    override fun onLoadSuccess(result: T?) {
        if (result == null) {
            callback.onException(QNError("-4", "detail rpc response is empty"))
        } else {
            // Minutes detail payloads are passed to HardwareFileInfoDispatcher before the caller
            // sees success; other result types skip this step.
            when (result) {
                is MinutesTaskDetailModelV2 -> HardwareFileInfoDispatcher.notifyReceived(result.data)
                is MinutesDetailByMinuteIdRspModel -> HardwareFileInfoDispatcher.notifyReceived(result.minutesTaskDetail?.data)
            }
            callback.onSuccess(result)
        }
    }
}
