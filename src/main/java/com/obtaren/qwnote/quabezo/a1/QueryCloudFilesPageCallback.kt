/*
 * Collects a device's cloud file list page by page into one shared accumulator. While more pages
 * remain, the next page is requested through server.queryCloudFilesPage with the same accumulator
 * and callback. A null reply or an RPC error on any page reports only a failure, and the files
 * gathered so far are not delivered.
 */
package com.obtaren.qwnote.quabezo.a1

import app.result.RpcErrorBridge
import com.alibaba.android.dingtalkbase.rpc.RpcRequestHandler
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.FileDTO
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.QueryFileListResultModel
import com.obtaren.qwnote.iot.callback.Callback

internal class QueryCloudFilesPageCallback(
    private val server: A1RpcServer,
    private val identity: A1RpcServer.DeviceConnectionIdentity,
    private val lastCursor: String?,
    private val accumulator: MutableList<FileDTO>,
    private val callback: Callback<List<FileDTO>>,
) : RpcRequestHandler<QueryFileListResultModel>() {
    override fun onException(code: String, reason: String, exception: Throwable?) {
        RpcErrorBridge.reportFailure(code, reason, server, callback, exception)
    }

    override fun onLoadSuccess(result: QueryFileListResultModel?) {
        if (result == null) {
            callback.onException("quabezo_rpc_invalid_response", "queryFileList response is invalid")
            return
        }
        accumulator += result.fileList.orEmpty()
        val nextCursor = result.nextCursor.orEmpty()
        // Paging continues only when hasMore is true and the cursor is non-blank and differs from
        // the previous one, so a repeated cursor ends the loop.
        if (result.hasMore == true && nextCursor.isNotBlank() && nextCursor != lastCursor) {
            server.queryCloudFilesPage(identity, nextCursor, accumulator, callback)
        } else {
            // The caller receives the accumulator instance itself, holding every page's files in
            // arrival order.
            callback.onSuccess(accumulator)
        }
    }
}
