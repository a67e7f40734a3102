/*
 * Adapts the Void-typed translate-language update RPC to QNCallback<Unit>, reporting errors
 * through ErrorReporter and every completed call as Unit.
 */
package com.obtaren.qwnote.paas.detail.data

import com.alibaba.android.dingtalkbase.rpc.RpcRequestHandler
import com.obtaren.qwnote.base.utils.QNCallback

import app.account.util.ErrorReporter

class UpdateDetailTranslateLanguageCallback(private val callback: QNCallback<Unit>) : RpcRequestHandler<Void>() {

    override fun onException(code: String, reason: String, throwable: Throwable?) {
        ErrorReporter.reportError(code, reason, reason, callback)
    }

    override fun onLoadSuccess(result: Void?) {
        callback.onSuccess(Unit)
    }
}
