/*
 * Adapts the Void-typed task deletion RPC to QNCallback<Unit>. Errors go to ErrorReporter with the
 * caller's callback, and completion always reports Unit.
 */
package com.obtaren.qwnote.paas.detail.data

import com.alibaba.android.dingtalkbase.rpc.RpcRequestHandler
import com.obtaren.qwnote.base.utils.QNCallback

import app.account.util.ErrorReporter

class MinutesDeleteTaskCallback(private val callback: QNCallback<Unit>) : RpcRequestHandler<Void>() {

    override fun onException(code: String, reason: String, throwable: Throwable?) {
        ErrorReporter.reportError(code, reason, reason, callback)
    }


    override fun onLoadSuccess(result: Void?) {
        callback.onSuccess(Unit)
    }
}
