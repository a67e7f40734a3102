/*
 * Sends one personal hot word to the server over RPC and passes the outcome to the caller's
 * callback. Each call creates a random request ID and wraps the single word in a one-item list. It
 * logs the start, then logs and forwards whichever of success or exception the RPC handler
 * reports, so every log line for one call shares that ID.
 */
package com.obtaren.qwnote.paas.hotword

import com.alibaba.android.dingtalkbase.rpc.RpcRequestHandler
import com.obtaren.qwnote.base.api.QNTrace
import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.paas.hotword.idl.MoziAddPersonalHotWordRequestModel
import com.obtaren.qwnote.paas.hotword.idl.MoziAddPersonalHotWordResultModel
import com.obtaren.qwnote.paas.hotword.idl.MoziPersonalHotWordAppI
import com.obtaren.qwnote.rpc.LiteRPC
import app.account.util.ErrorReporter
import java.util.UUID

/**
 * The RPC service defaults to the one obtained from LiteRPC but can be passed in instead.
 */
class HotWordServiceImpl(
    private val rpcService: MoziPersonalHotWordAppI = LiteRPC.getInstance().getService(
        MoziPersonalHotWordAppI::class.java
    ),
) : HotWordService {

    override fun addPersonalHotWord(hotWord: String, callback: QNCallback<Unit>) {
        val requestId = UUID.randomUUID().toString()
        val request = MoziAddPersonalHotWordRequestModel().apply {
            this.requestId = requestId
            this.hotWordList = listOf(hotWord)
        }
        QNTrace.i(LOG_MODULE, LOG_TAG, "addPersonalHotWord start, requestId=$requestId, hotWordCount=1")
        rpcService.addPersonalHotWord(
            request,
            object : RpcRequestHandler<MoziAddPersonalHotWordResultModel>() {
                // The caller's success callback fires for any delivered result, including null;
                // the result code is only written to the log.
                override fun onLoadSuccess(result: MoziAddPersonalHotWordResultModel?) {
                    QNTrace.i(
                        LOG_MODULE,
                        LOG_TAG,
                        "addPersonalHotWord success, requestId=$requestId, resultCode=${result?.code}"
                    )
                    callback.onSuccess(Unit)
                }

                override fun onException(code: String, reason: String, error: Throwable?) {
                    QNTrace.e(
                        LOG_MODULE,
                        LOG_TAG,
                        "addPersonalHotWord failed, requestId=$requestId, code=$code, reason=$reason"
                    )
                    // The code, the reason and the caller's callback go to ErrorReporter, with
                    // reason passed for both message arguments.
                    ErrorReporter.reportError(code, reason, reason, callback)
                }
            }
        )
    }

    companion object {
        private const val LOG_MODULE = "HotWord"
        private const val LOG_TAG = "HotWordService"
    }
}
