/*
 * Completes a cloud file update by giving the caller a FileDTO. Failures go to RpcErrorBridge
 * together with the server and the callback. On success the caller gets the server's updated file,
 * or a DTO that the server builds from the local entry.
 */
package com.obtaren.qwnote.quabezo.a1

import com.alibaba.android.dingtalkbase.rpc.RpcRequestHandler
import app.result.RpcErrorBridge
import com.obtaren.qwnote.quabezo.file.QuabezoFileEntry
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.FileDTO
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.UpdateFileResultModel
import com.obtaren.qwnote.iot.callback.Callback

internal class UpdateCloudFileCallback(
    private val resultCallback: Callback<FileDTO>,
    private val server: A1RpcServer,
    private val entry: QuabezoFileEntry
) : RpcRequestHandler<UpdateFileResultModel>() {

    override fun onException(code: String, reason: String, throwable: Throwable?) {
        // The code, reason and throwable are passed on as received, without the local fallback
        // defaults that the Unit-result handlers apply.
        RpcErrorBridge.reportFailure(
            code,
            reason,
            this.server,
            this.resultCallback,
            throwable
        )
    }

    override fun onLoadSuccess(result: UpdateFileResultModel?) {
        // fall back to the local entry when the server returns no updated file
        val dto = result?.updatedFile
            ?: server.toFileDTO(entry)
        // Both branches produce a DTO, so a reply that loads never turns into an error here.
        this.resultCallback.onSuccess(dto)
    }
}
