/*
 * Turns the outcome of an OSS PUT into a callback result. A non-null error goes to the transport's
 * fail with the stage "oss_put". A null error means success, which is logged and passed on with
 * the authorization's log ID and object key.
 */
package app.clientlog

import com.obtaren.qwnote.base.holmes.QNHolmesUploadTransportCallback
import com.obtaren.qwnote.framework.diagnostics.clientlog.ClientLogUploadAuthorization
import com.obtaren.qwnote.framework.diagnostics.clientlog.ClientLogUploadTransport
import com.obtaren.qwnote.rpc.LiteRpcLog
import com.obtaren.qwnote.rpc.upload.OssUploadError

/**
 * OSS PUT 结果处理器
 * 处理成功、失败两种结果
 */
internal class OssPutResultHandler(
    private val transport: ClientLogUploadTransport,
    private val callback: QNHolmesUploadTransportCallback,
    private val authorization: ClientLogUploadAuthorization
) : (OssUploadError?) -> Unit {
    override fun invoke(error: OssUploadError?) {
        when {
            // A null error is the only success signal, so any non-null error takes this branch
            // whatever its code.
            error != null -> {
                // 失败：透传错误码和消息
                ClientLogUploadTransport.fail(
                    callback,
                    "oss_put",
                    error.code,
                    error.message
                )
            }
            else -> {
                // 成功
                LiteRpcLog.i("ClientLogUploader", "[stage=oss_put][success] object=${authorization.objectKey} logId=${authorization.logId}")
                callback.onSuccess(
                    authorization.logId,
                    authorization.objectKey
                )
            }
        }
    }
}
