/*
 * Declares the remote calls behind the minutes list: fetching the data list directly or by tag,
 * querying collected minutes, and deleting one task or a batch. All of them report through a
 * QNCallback, and both list fetches share FetchMinutesDataListRspModel.
 */
package com.obtaren.qwnote.paas.home.data

import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.paas.home.idl.BatchDeleteMinutesRequest
import com.obtaren.qwnote.paas.home.idl.BatchDeleteMinutesResponse
import com.obtaren.qwnote.paas.home.rpc.model.DeleteMinutesTaskRequest
import com.obtaren.qwnote.paas.home.rpc.model.FetchMinutesDataListReqModel
import com.obtaren.qwnote.paas.home.rpc.model.FetchMinutesDataListRspModel
import com.obtaren.qwnote.paas.home.rpc.model.FetchMinutesListByTagReqModel
import com.obtaren.qwnote.paas.home.rpc.model.QueryCollectedMinutesReqModel
import com.obtaren.qwnote.paas.home.rpc.model.QueryCollectedMinutesRspModel

interface MinutesListGateway {
    fun fetchMinutesDataList(
        request: FetchMinutesDataListReqModel,
        callback: QNCallback<FetchMinutesDataListRspModel>
    )

    fun fetchMinutesListByTag(
        request: FetchMinutesListByTagReqModel,
        callback: QNCallback<FetchMinutesDataListRspModel>
    )

    fun queryCollectedMinutes(
        request: QueryCollectedMinutesReqModel,
        callback: QNCallback<QueryCollectedMinutesRspModel>
    )

    fun deleteTaskV2(
        request: DeleteMinutesTaskRequest,
        callback: QNCallback<Unit>
    )

    /**
     * Unless overridden, this fails at once through onException with code -1 and sends nothing, so
     * every batch delete on an implementation without it reports an error.
     */
    fun batchDeleteTaskV2(
        request: BatchDeleteMinutesRequest,
        callback: QNCallback<BatchDeleteMinutesResponse>
    ) {
        callback.onException(
            QNError(
                "-1",
                "batch deletion is not implemented"
            )
        )
    }
}
