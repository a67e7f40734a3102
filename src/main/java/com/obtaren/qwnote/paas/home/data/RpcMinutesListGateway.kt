/*
 * Forwards the home minutes list and delete calls to the PortalMinutesI remote service and turns
 * its handler callbacks into QNCallback results. The three list calls share one pattern: open a
 * statistics operation, send the request, finish the operation exactly once on failure, on an
 * empty response or on success, and on success hand each returned item to
 * HardwareFileInfoDispatcher before passing the result on. Deletions record no statistics; the
 * batch call checks the response's own code and success list, while the single delete treats any
 * completed call as success.
 */
package com.obtaren.qwnote.paas.home.data

import com.alibaba.android.dingtalkbase.rpc.RpcRequestHandler
import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.base.utils.QNStatOperation
import com.obtaren.qwnote.paas.home.idl.BatchDeleteMinutesRequest
import com.obtaren.qwnote.paas.home.idl.BatchDeleteMinutesResponse
import com.obtaren.qwnote.paas.home.rpc.model.DeleteMinutesTaskRequest
import com.obtaren.qwnote.paas.home.rpc.model.FetchMinutesDataListReqModel
import com.obtaren.qwnote.paas.home.rpc.model.FetchMinutesDataListRspModel
import com.obtaren.qwnote.paas.home.rpc.model.FetchMinutesListByTagReqModel
import com.obtaren.qwnote.paas.home.rpc.model.QueryCollectedMinutesReqModel
import com.obtaren.qwnote.paas.home.rpc.model.QueryCollectedMinutesRspModel
import com.obtaren.qwnote.paas.home.sync.HardwareFileInfoDispatcher
import com.obtaren.qwnote.paas.idl.PortalMinutesI
import com.obtaren.qwnote.rpc.LiteRPC

/**
 * 基于 LiteRPC 的 `PortalMinutesI` 列表与删除适配层。
 *
 * 列表请求会记录统计，并把返回条目逐个交给 `HardwareFileInfoDispatcher`。
 */
internal class RpcMinutesListGateway(
    private val service: PortalMinutesI = LiteRPC.getInstance()
        .getService(PortalMinutesI::class.java),
) : MinutesListGateway {

    override fun fetchMinutesDataList(
        request: FetchMinutesDataListReqModel,
        callback: QNCallback<FetchMinutesDataListRspModel>,
    ) {
        // The listType value is the only thing that separates the normal, tag and collected calls
        // within the "list_minutes" statistic.
        val op = QNStatOperation("minutes", "list_minutes", mapOf("listType" to "normal"))
        service.fetchMinutesDataList(
            request,
            object : RpcRequestHandler<FetchMinutesDataListRspModel>() {
                override fun onException(code: String, reason: String, throwable: Throwable?) {
                    // A transport or service failure closes the statistic with the service's code,
                    // and the reason text fills both message fields of the QNError.
                    op.finish(false, code)
                    callback.onException(QNError(code, reason, reason))
                }

                override fun onLoadSuccess(result: FetchMinutesDataListRspModel?) {
                    // A call that completes without a body still counts as a failure, recorded and
                    // reported with PROTOCOL_ERROR_CODE, so the caller never receives a null
                    // result.
                    if (result == null) {
                        op.finish(false, PROTOCOL_ERROR_CODE)
                        callback.onException(QNError(PROTOCOL_ERROR_CODE, EMPTY_RESPONSE_MESSAGE))
                    } else {
                        op.finish(true)
                        // Items are dispatched before callback.onSuccess, so dispatcher listeners
                        // see each item before the caller handles the page; a null item list skips
                        // dispatch but still succeeds.
                        result.itemList.orEmpty().forEach {
                            HardwareFileInfoDispatcher.notifyReceived(it)
                        }
                        callback.onSuccess(result)
                    }
                }
            },
        )
    }

    override fun fetchMinutesListByTag(
        request: FetchMinutesListByTagReqModel,
        callback: QNCallback<FetchMinutesDataListRspModel>,
    ) {
        // Same flow as fetchMinutesDataList, tagged as a tag list in the statistic.
        val op = QNStatOperation("minutes", "list_minutes", mapOf("listType" to "tag"))
        service.fetchMinutesListByTag(
            request,
            object : RpcRequestHandler<FetchMinutesDataListRspModel>() {
                override fun onException(code: String, reason: String, throwable: Throwable?) {
                    op.finish(false, code)
                    callback.onException(QNError(code, reason, reason))
                }

                override fun onLoadSuccess(result: FetchMinutesDataListRspModel?) {
                    if (result == null) {
                        op.finish(false, PROTOCOL_ERROR_CODE)
                        callback.onException(QNError(PROTOCOL_ERROR_CODE, EMPTY_RESPONSE_MESSAGE))
                    } else {
                        op.finish(true)
                        result.itemList.orEmpty().forEach {
                            HardwareFileInfoDispatcher.notifyReceived(it)
                        }
                        callback.onSuccess(result)
                    }
                }
            },
        )
    }

    override fun queryCollectedMinutes(
        request: QueryCollectedMinutesReqModel,
        callback: QNCallback<QueryCollectedMinutesRspModel>,
    ) {
        // Same flow again under the collected tag; collected items are dispatched just like normal
        // list items.
        val op = QNStatOperation("minutes", "list_minutes", mapOf("listType" to "collected"))
        service.queryCollectedMinutes(
            request,
            object : RpcRequestHandler<QueryCollectedMinutesRspModel>() {
                override fun onException(code: String, reason: String, throwable: Throwable?) {
                    op.finish(false, code)
                    callback.onException(QNError(code, reason, reason))
                }

                override fun onLoadSuccess(result: QueryCollectedMinutesRspModel?) {
                    if (result == null) {
                        op.finish(false, PROTOCOL_ERROR_CODE)
                        callback.onException(QNError(PROTOCOL_ERROR_CODE, EMPTY_RESPONSE_MESSAGE))
                    } else {
                        op.finish(true)
                        result.itemList.orEmpty().forEach {
                            HardwareFileInfoDispatcher.notifyReceived(it)
                        }
                        callback.onSuccess(result)
                    }
                }
            },
        )
    }

    override fun batchDeleteTaskV2(
        request: BatchDeleteMinutesRequest,
        callback: QNCallback<BatchDeleteMinutesResponse>,
    ) {
        // Unlike the list calls, this records no statistic and does not notify the dispatcher.
        service.batchDeleteTaskV2(request, object : RpcRequestHandler<BatchDeleteMinutesResponse>() {
            override fun onException(code: String, reason: String, throwable: Throwable?) {
                callback.onException(QNError(code, reason, reason))
            }

            override fun onLoadSuccess(result: BatchDeleteMinutesResponse?) {
                // The safe call covers both a missing response and a missing code, and lets the
                // later branches read result.code without further null checks.
                if (result?.code == null) {
                    callback.onException(QNError(PROTOCOL_ERROR_CODE, "invalid batch deletion response"))
                } else if (result.code != 200) {
                    // A code other than 200 becomes the error code as text, so a 500 response
                    // gives code "500", with a null reason turned into an empty message.
                    callback.onException(
                        QNError(
                            result.code.toString(),
                            result.reason.orEmpty(),
                            result.reason,
                        ),
                    )
                } else if (result.deleteSuccessItems == null) {
                    // A 200 response without a success list is rejected, so callers can rely on
                    // deleteSuccessItems being non-null on success.
                    callback.onException(
                        QNError(PROTOCOL_ERROR_CODE, "missing batch deletion success list"),
                    )
                } else {
                    callback.onSuccess(result)
                }
            }
        })
    }

    override fun deleteTaskV2(request: DeleteMinutesTaskRequest, callback: QNCallback<Unit>) {
        // The service answers with Void, so success carries no data and is reported as Unit
        // whatever the body is.
        service.deleteTaskV2(request, object : RpcRequestHandler<Void>() {
            override fun onException(code: String, reason: String, throwable: Throwable?) {
                callback.onException(QNError(code, reason, reason))
            }

            override fun onLoadSuccess(result: Void?) {
                callback.onSuccess(Unit)
            }
        })
    }

    companion object {
        /**
         * Used for responses that arrive but cannot be read as a valid result.
         */
        private const val PROTOCOL_ERROR_CODE = "-4"
        private const val EMPTY_RESPONSE_MESSAGE = "minutes list rpc response is empty"
    }
}
