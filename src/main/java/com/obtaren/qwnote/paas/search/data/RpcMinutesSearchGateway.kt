/*
 * Gateway backed by the RPC portal service, which by default is looked up from LiteRPC. It adapts
 * the RPC handler callbacks onto QNCallback. On failure, the code and reason go to ErrorReporter
 * together with the caller's callback. A successful load that carries no result is turned into an
 * error, so onSuccess only ever receives a non-null response.
 */
package com.obtaren.qwnote.paas.search.data

import com.alibaba.android.dingtalkbase.rpc.RpcRequestHandler
import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.paas.idl.PortalMinutesI
import com.obtaren.qwnote.paas.search.idl.SearchA1MinutesReqModel
import com.obtaren.qwnote.paas.search.idl.SearchA1MinutesRspModel
import com.obtaren.qwnote.rpc.LiteRPC
import app.account.util.ErrorReporter

class RpcMinutesSearchGateway(
    private val portalMinutesService: PortalMinutesI =
        LiteRPC.getInstance().getService(PortalMinutesI::class.java),
) : MinutesSearchGateway {
    override fun searchA1Minutes(
        request: SearchA1MinutesReqModel,
        callback: QNCallback<SearchA1MinutesRspModel>,
    ) {
        portalMinutesService.searchA1Minutes(
            request,
            object : RpcRequestHandler<SearchA1MinutesRspModel>() {
                override fun onException(code: String, reason: String, throwable: Throwable?) {
                    ErrorReporter.reportError(code, reason, reason, callback)
                }

                override fun onLoadSuccess(result: SearchA1MinutesRspModel?) {
                    // A null result yields error code -4 instead of a success with nothing in it.
                    if (result == null) {
                        callback.onException(QNError(PROTOCOL_ERROR_CODE, EMPTY_RESPONSE_MESSAGE))
                    } else {
                        callback.onSuccess(result)
                    }
                }
            },
        )
    }

    private companion object {
        const val PROTOCOL_ERROR_CODE = "-4"
        const val EMPTY_RESPONSE_MESSAGE = "minutes search rpc response is empty"
    }
}
