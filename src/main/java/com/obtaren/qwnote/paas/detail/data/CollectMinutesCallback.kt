/*
 * Adapts the collect-minutes RPC to a QNCallback<Unit>. Errors go to ErrorReporter with the reason
 * passed twice, and any success, null body included, reports Unit without reading the response.
 */
package com.obtaren.qwnote.paas.detail.data

import com.alibaba.android.dingtalkbase.rpc.RpcRequestHandler
import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.paas.detail.rpc.model.CollectMinutesRspModel

import app.account.util.ErrorReporter

class CollectMinutesCallback(private val callback: QNCallback<Unit>) : RpcRequestHandler<CollectMinutesRspModel>() {

    override fun onException(code: String, reason: String, throwable: Throwable?) {
        ErrorReporter.reportError(code, reason, reason, callback)
    }

    override fun onLoadSuccess(result: CollectMinutesRspModel?) {
        callback.onSuccess(Unit)
    }
}
