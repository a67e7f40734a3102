/*
 * Uploads a diagnostic archive in two stages: it requests a temporary storage credential from
 * ClientLogIService, validates it, then hands the file to OssUploader. Every failure reaches the
 * caller's callback with a stage-tagged message and is logged under that stage. When the
 * credential arrives, the isActive check and the closed flag are both consulted, so a session
 * change or close() during the asynchronous request stops the put from starting.
 */
package com.obtaren.qwnote.framework.diagnostics.clientlog

import android.content.Context
import app.clientlog.OssPutResultHandler
import app.clientlog.ProgressCallbackAdapter
import com.alibaba.android.dingtalkbase.rpc.RpcRequestHandler
import com.selrovel.idl.service.ResultError
import com.obtaren.qwnote.base.holmes.QNHolmesUploadTransport
import com.obtaren.qwnote.base.holmes.QNHolmesUploadTransportCallback
import com.obtaren.qwnote.framework.diagnostics.clientlog.idl.ApplyUploadUrlRequestModel
import com.obtaren.qwnote.framework.diagnostics.clientlog.idl.ApplyUploadUrlResultModel
import com.obtaren.qwnote.framework.diagnostics.clientlog.idl.ClientLogIService
import com.obtaren.qwnote.rpc.LiteRpcLog
import com.obtaren.qwnote.rpc.upload.OssUploadTarget
import com.obtaren.qwnote.rpc.upload.OssUploader
import java.io.File

/**
 * The clock is injectable so the expiry check can run against a fixed time. The default reads the
 * system wall clock.
 */
internal class ClientLogUploadTransport(
    private val service: ClientLogIService,
    private val ossUploader: OssUploader,
    private val clock: () -> Long = System::currentTimeMillis,
) : QNHolmesUploadTransport {
    /**
     * Guards closed and the start of an OSS put, so close() cannot run between the closed check
     * and ossUploader.upload.
     */
    private val lock = Any()
    /**
     * Once set to true it stays true, and any credential result arriving afterwards fails instead
     * of uploading.
     */
    private var closed = false

    constructor(context: Context, service: ClientLogIService) : this(service, OssUploader.create(context))

    /**
     * Entry point for the interface: it sends an empty request model and never treats the owner as
     * inactive.
     */
    override fun upload(file: File, callback: QNHolmesUploadTransportCallback) {
        upload(file, ApplyUploadUrlRequestModel(), callback)
    }

    fun upload(
        file: File,
        request: ApplyUploadUrlRequestModel,
        callback: QNHolmesUploadTransportCallback,
        isActive: () -> Boolean = { true },
    ) {
        // Checked before any network call, so a stale session costs no credential request.
        if (!isActive()) {
            callback.onFailure(
                "client_log_account_changed",
                "Account session changed",
            )
            return
        }
        // isFile is false both for a missing path and for a directory.
        if (!file.isFile) {
            callback.onFailure(ERROR_INVALID_FILE, "Holmes archive does not exist")
            return
        }
        LiteRpcLog.i(TAG, "[stage=$STAGE_REQUEST_CREDENTIAL][start] size=${file.length()}")
        service.applyUploadUrl(request, object : RpcRequestHandler<ApplyUploadUrlResultModel>() {
            override fun onLoadSuccess(result: ApplyUploadUrlResultModel?) {
                synchronized(lock) {
                    // Rechecked here because the session may change, or close() may run, while the
                    // credential request is in flight.
                    if (closed || !isActive()) {
                        callback.onFailure(
                            "client_log_account_changed",
                            "Upload owner is no longer active",
                        )
                        return
                    }
                    if (result == null) {
                        fail(
                            callback,
                            stage = STAGE_REQUEST_CREDENTIAL,
                            code = ERROR_INVALID_RESPONSE,
                            message = "apply upload URL result is empty",
                        )
                        return
                    }
                    val authorization = result.toAuthorization()
                    val validationError = when {
                        !authorization.endpoint.startsWith(HTTPS_SCHEME) -> "endpoint must use HTTPS"
                        authorization.bucket.isBlank() -> "bucket is empty"
                        authorization.objectKey.isBlank() -> "objectKey is empty"
                        authorization.accessKeyId.isBlank() -> "accessKeyId is empty"
                        authorization.accessKeySecret.isBlank() -> "accessKeySecret is empty"
                        authorization.securityToken.isBlank() -> "securityToken is empty"
                        // An expiry equal to the current time counts as expired, e.g. expiresAtMs
                        // 1000 with clock() 1000.
                        authorization.expiresAtMs <= clock() -> "STS credential is expired"
                        authorization.logId.isBlank() -> "logId is empty"
                        else -> null
                    }
                    if (validationError != null) {
                        fail(
                            callback,
                            stage = STAGE_REQUEST_CREDENTIAL,
                            code = ERROR_INVALID_RESPONSE,
                            message = validationError,
                        )
                        return
                    }
                    LiteRpcLog.i(
                        TAG,
                        "[stage=$STAGE_REQUEST_CREDENTIAL][success] " +
                            "endpoint=${authorization.endpoint} bucket=${authorization.bucket} " +
                            "object=${authorization.objectKey} logId=${authorization.logId} " +
                            "expiresAtMs=${authorization.expiresAtMs}",
                    )
                    LiteRpcLog.i(TAG, "[stage=$STAGE_OSS_PUT][start] object=${authorization.objectKey}")
                    // Started while holding the lock. Completion reaches the caller through
                    // OssPutResultHandler, which also receives this transport and the
                    // authorization.
                    ossUploader.upload(
                        file.absolutePath,
                        OssUploadTarget(
                            authorization.endpoint,
                            authorization.bucket,
                            authorization.objectKey,
                            authorization.accessKeyId,
                            authorization.accessKeySecret,
                            authorization.securityToken,
                            authorization.expiresAtMs,
                        ),
                        ProgressCallbackAdapter(callback),
                        OssPutResultHandler(this@ClientLogUploadTransport, callback, authorization),
                    )
                }
            }

            override fun onException(code: String, reason: String, throwable: Throwable?) {
                val error = ResultError(code, reason)
                fail(
                    callback,
                    stage = STAGE_REQUEST_CREDENTIAL,
                    code = error.code.takeIf(String::isNotBlank) ?: ERROR_REQUEST_UPLOAD_URL,
                    message = error.reason.takeIf(String::isNotBlank)
                        ?: throwable?.message.orEmpty().takeIf(String::isNotBlank)
                        ?: "apply upload URL failed",
                )
            }
        })
    }

    /**
     * Closes the uploader under the same lock used when a put starts. Credential results that
     * arrive afterwards are reported as client_log_account_changed.
     */
    fun close() {
        synchronized(lock) {
            closed = true
            ossUploader.close()
        }
    }

    internal companion object {
        const val TAG = "ClientLogUploader"
        const val STAGE_REQUEST_CREDENTIAL = "request_credential"
        const val STAGE_OSS_PUT = "oss_put"
        const val HTTPS_SCHEME = "https://"
        const val ERROR_INVALID_FILE = "qwennote_client_log_invalid_file"
        const val ERROR_INVALID_RESPONSE = "qwennote_client_log_invalid_response"
        const val ERROR_REQUEST_UPLOAD_URL = "qwennote_client_log_apply_upload_url_failed"

        /**
         * Shared failure path: it logs at error level and puts the stage inside the message, e.g.
         * "stage=request_credential; bucket is empty".
         */
        internal fun fail(
            callback: QNHolmesUploadTransportCallback,
            stage: String,
            code: String,
            message: String,
        ) {
            // A blank message becomes "unknown error", so the callback never receives an empty
            // detail.
            val detail = message.ifBlank { "unknown error" }
            LiteRpcLog.e(TAG, "[stage=$stage][fail] code=$code message=$detail")
            callback.onFailure(code, "stage=$stage; $detail")
        }
    }
}

// Missing fields fall back to empty strings and a zero expiry.
private fun ApplyUploadUrlResultModel.toAuthorization(): ClientLogUploadAuthorization =
    ClientLogUploadAuthorization(
        endpoint ?: "",
        bucket ?: "",
        objectKey ?: "",
        accessKeyId ?: "",
        accessKeySecret ?: "",
        securityToken ?: "",
        expiresAtMs ?: 0L,
        logId ?: ""
    )
