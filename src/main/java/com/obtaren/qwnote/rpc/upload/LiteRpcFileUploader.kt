/*
 * Uploads a file in stages: it validates the input, asks the file service for temporary OSS
 * credentials, puts the file through OssUploader, then commits the file to obtain a media id. Each
 * stage starts only inside the success callback of the stage before it, so the chain is
 * asynchronous and nested. Every branch ends in exactly one onSuccess or one onFailure on the
 * caller's callback. Each failure goes through reportFailure, which logs it and prefixes the
 * reason with the stage name.
 */
package com.obtaren.qwnote.rpc.upload

import android.content.Context
import com.alibaba.android.dingtalkbase.rpc.RpcRequestHandler
import com.selrovel.idl.service.ResultError
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.OssUploadInfoDTO
import com.obtaren.qwnote.rpc.LiteRpcLog
import java.io.File

/**
 * The primary constructor lets a test or caller inject any OssUploader.
 */
internal class LiteRpcFileUploader(
    private val service: QwenNoteFileI,
    private val ossUploader: OssUploader,
) {

    /**
     * Builds the default uploader from the context through OssUploader.create.
     */
    constructor(
        context: Context,
        service: QwenNoteFileI,
    ) : this(service, OssUploader.create(context))


    /**
     * 上传文件:
     * 1. 校验文件和元数据；
     * 2. 调 requestCommonFileUpload 获取 OSS 临时凭证；
     * 3. 调 OssUploader.upload 真正上传文件；
     * 4. OSS 上传成功后，再调 commitCommonFile 提交文件信息换 mediaId；
     * 5. 每一步成功/失败都打印日志，最终通过 LiteRpcFileUploadCallback 返回。
     */
    fun uploadFile(
        bizType: String,
        file: LiteRpcFileUploadInfo,
        callback: LiteRpcFileUploadCallback,
    ) {
        // 校验入参
        val validationMessage = when {
            // Checks run in order and only the first failing message is reported.
            file.path.isBlank() -> "file path is empty"
            // A path that names a directory or a missing file fails here.
            !File(file.path).isFile -> "upload file does not exist"
            file.fileName.isBlank() -> "fileName is empty"
            file.extension.isBlank() -> "extension is empty"
            else -> null
        }
        // Validation failures are reported synchronously on the caller's thread, and no RPC is
        // made.
        if (validationMessage != null) {
            reportFailure(
                callback = callback,
                stage = STAGE_VALIDATE,
                code = ERROR_INVALID_ARGUMENT,
                reason = validationMessage
            )
            return
        }

        LiteRpcLog.i(
            TAG,
            "[stage=$STAGE_REQUEST_CREDENTIAL][start] bizType=$bizType file=" +
                "${file.fileName}.${file.extension}"
        )


        // 申请凭证
        val requestModel = RequestCommonFileUploadRequestModel().apply {
            // Uses the this qualifier because the bizType parameter shadows the model property of
            // the same name.
            this.bizType = bizType
            fileName = file.fileName
            extension = file.extension
        }
        service.requestCommonFileUpload(
            requestModel,
            object : RpcRequestHandler<RequestCommonFileUploadResultModel>() {
                override fun onLoadSuccess(result: RequestCommonFileUploadResultModel?) {
                    val ossUploadInfo = result?.ossUploadInfo
                    // A null result, a null ossUploadInfo, or one that fails isValid all map to
                    // ERROR_INVALID_UPLOAD_INFO, and no upload starts.
                    if (ossUploadInfo == null || !ossUploadInfo.isValid()) {
                        reportFailure(
                            callback = callback,
                            stage = STAGE_REQUEST_CREDENTIAL,
                            code = ERROR_INVALID_UPLOAD_INFO,
                            reason = "OSS upload info is missing or invalid"
                        )
                        return
                    }
                    LiteRpcLog.i(
                        TAG,
                        "[stage=$STAGE_REQUEST_CREDENTIAL][success] bizType=$bizType " +
                            "endpoint=${ossUploadInfo.endpoint} bucket=${ossUploadInfo.bucket} " +
                            "object=${ossUploadInfo.fileName}"
                    )

                    // 开始上传：ossClient.putObject。
                    LiteRpcLog.i(TAG, "[stage=$STAGE_OSS_PUT][start] object=${ossUploadInfo.fileName}")
                    // The server-supplied fileName becomes the OSS object name, separate from the
                    // local name. expiration is converted with toLong and passed as the
                    // millisecond expiry, which the uploader turns into seconds.
                    ossUploader.upload(
                        filePath = file.path,
                        target = OssUploadTarget(
                            endpoint = ossUploadInfo.endpoint!!,
                            bucket = ossUploadInfo.bucket!!,
                            objectName = ossUploadInfo.fileName!!,
                            accessKeyId = ossUploadInfo.accessKeyId!!,
                            accessKeySecret = ossUploadInfo.accessKeySecret!!,
                            securityToken = ossUploadInfo.securityToken!!,
                            expiresAtMs = ossUploadInfo.expiration!!.toLong(),
                            region = ossUploadInfo.region
                        ),
                        progress = callback::onProgress,
                        completion = { uploadError ->
                            if (uploadError != null) {
                                // Passes the uploader's code through unchanged, such as
                                // ERROR_OSS_CLIENT or an OSS service error code.
                                reportFailure(
                                    callback = callback,
                                    stage = STAGE_OSS_PUT,
                                    code = uploadError.code,
                                    reason = uploadError.message
                                )
                                // Leaves only the completion lambda, so no commit is sent after a
                                // failed put.
                                return@upload
                            }
                            LiteRpcLog.i(TAG, "[stage=$STAGE_OSS_PUT][success] object=${ossUploadInfo.fileName}")
                            LiteRpcLog.i(
                                TAG,
                                "[stage=$STAGE_COMMIT][start] bizType=$bizType " +
                                    "file=${file.fileName}.${file.extension}"
                            )
                            service.commitCommonFile(
                                CommitCommonFileRequestModel().apply {
                                    // The commit repeats the same bizType, name and extension as
                                    // the credential request; nothing from the credential response
                                    // is sent back.
                                    this.bizType = bizType
                                    fileName = file.fileName
                                    extension = file.extension
                                },
                                object : RpcRequestHandler<CommitCommonFileResultModel>() {
                                    override fun onException(code: String, reason: String, throwable: Throwable?) {
                                        val error = ResultError(code, reason)
                                        // Falls back to ERROR_COMMIT when the server gives a blank
                                        // code.
                                        val errorCode = if (error.code.isNullOrBlank()) {
                                            ERROR_COMMIT
                                        } else {
                                            error.code
                                        }
                                        val errorReason = if (error.reason.isNullOrBlank()) {
                                            // Takes the server reason first, then a non-blank
                                            // throwable message, then a fixed text.
                                            throwable?.message?.takeIf(String::isNotBlank)
                                                ?: "commit uploaded file failed"
                                        } else {
                                            error.reason
                                        }
                                        reportFailure(
                                            callback = callback,
                                            stage = STAGE_COMMIT,
                                            code = errorCode,
                                            reason = errorReason
                                        )
                                    }

                                    override fun onLoadSuccess(result: CommitCommonFileResultModel?) {
                                        // The media id is read from resourceUrl; a null result
                                        // counts as empty.
                                        val mediaId = result?.resourceUrl.orEmpty()
                                        if (mediaId.isBlank()) {
                                            reportFailure(
                                                callback = callback,
                                                stage = STAGE_COMMIT,
                                                code = ERROR_INVALID_COMMIT_RESULT,
                                                reason = "committed mediaId is empty"
                                            )
                                            return
                                        }
                                        LiteRpcLog.i(
                                            TAG,
                                            "[stage=$STAGE_COMMIT][success] bizType=$bizType mediaId=$mediaId"
                                        )
                                        // This is the only place onSuccess is called.
                                        callback.onSuccess(mediaId)
                                    }
                                }
                            )


                        }
                    )
                }

                override fun onException(code: String, reason: String, throwable: Throwable?) {
                    val error = ResultError(code, reason)
                    // Uses the same fallback pattern as the commit handler, but with
                    // ERROR_REQUEST_UPLOAD and its own default reason.
                    val errorCode = if (error.code.isNullOrBlank()) ERROR_REQUEST_UPLOAD else error.code
                    val errorReason = if (error.reason.isNullOrBlank()) {
                        throwable?.message?.takeIf(String::isNotBlank) ?: "request upload credential failed"
                    } else {
                        error.reason
                    }
                    reportFailure(
                        callback = callback,
                        stage = STAGE_REQUEST_CREDENTIAL,
                        code = errorCode,
                        reason = errorReason
                    )
                }
            }
        )
    }

    /**
     * Releases only the OSS uploader; RPCs already in flight are not cancelled.
     */
    internal fun close() {
        ossUploader.close()
    }

    companion object {
        const val TAG = "LiteRpcFileUploader"
        /**
         * Stage names appear in log tags and prefix every failure message.
         */
        const val STAGE_VALIDATE = "validate"
        const val STAGE_REQUEST_CREDENTIAL = "request_credential"
        const val STAGE_OSS_PUT = "oss_put"
        const val STAGE_COMMIT = "commit_file"
        /**
         * Error codes are passed as the code argument of onFailure.
         */
        const val ERROR_INVALID_ARGUMENT = "qwennote_file_invalid_argument"
        const val ERROR_REQUEST_UPLOAD = "qwennote_file_request_upload_failed"
        const val ERROR_INVALID_UPLOAD_INFO = "qwennote_file_invalid_upload_info"
        const val ERROR_COMMIT = "qwennote_file_commit_failed"
        const val ERROR_INVALID_COMMIT_RESULT = "qwennote_file_invalid_commit_result"

        private fun reportFailure(
            callback: LiteRpcFileUploadCallback,
            stage: String,
            code: String,
            reason: String,
        ) {
            // A blank reason becomes "unknown error", so an oss_put stage with an empty reason
            // yields "stage=oss_put; unknown error".
            val safeReason = reason.ifBlank { "unknown error" }
            val fullReason = "stage=$stage; $safeReason"
            LiteRpcLog.e(TAG, "[stage=$stage][fail] code=$code message=$safeReason")
            // The log line shows the reason without the stage prefix, while the callback receives
            // the prefixed fullReason.
            callback.onFailure(code, fullReason)
        }
    }
}

/*
 * Validates OSS upload info before use, with checks run in order so the first missing field ends
 * the test and returns false.
 */
// An upload info is usable only when every credential and target field is present and it has a positive expiration.
private fun OssUploadInfoDTO.isValid(): Boolean {
    if (accessKeyId.isNullOrBlank()) return false
    if (accessKeySecret.isNullOrBlank()) return false
    if (securityToken.isNullOrBlank()) return false
    if (endpoint.isNullOrBlank()) return false
    if (bucket.isNullOrBlank()) return false
    if (fileName.isNullOrBlank()) return false
    // A null expiration fails here, and the check below also rejects zero and negative values.
    val expiration = expiration ?: return false
    return expiration > 0L
}
