/*
 * Adapts the offline minutes flow onto two RPC services, the file service for uploads and the
 * detail service for lookups. createUpload asks for upload credentials and turns the returned
 * Base64 address and auth pair into an OSS upload target. createMinutes reports a finished upload,
 * sending its fileId as the request's videoId, which is the field createUpload reads back.
 * queryMinutes looks up a server task id. Every call is asynchronous and ends in exactly one
 * callback, either onSuccess or onFailure with a string code and a message.
 */
package com.obtaren.qwnote.paas.offline

import com.alibaba.android.dingtalkbase.rpc.RpcRequestHandler
import com.selrovel.idl.service.ResultError
import com.obtaren.qwnote.account.idl.MinutesCommonResponseModel
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesDetailRequestV2
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesTaskDetailModelV2
import com.obtaren.qwnote.paas.idl.PortalMinutesI
import com.obtaren.qwnote.paas.offline.rpc.model.UploadFileAuthRequest
import com.obtaren.qwnote.paas.offline.rpc.model.UploadFileAuthResponse
import com.obtaren.qwnote.paas.offline.rpc.service.MinutesFileI
import com.obtaren.qwnote.rpc.LiteRPC
import java.io.File
import java.io.IOException
import java.text.ParseException
import org.json.JSONException

class RpcOfflineMinutesGateway(
    private val fileService: MinutesFileI = LiteRPC.getInstance().getService(MinutesFileI::class.java),
    private val detailService: PortalMinutesI =
        LiteRPC.getInstance().getService(PortalMinutesI::class.java)
) : OfflineMinutesGateway {

    /**
     * Success needs a non-blank uuid in the response context. A null or blank context is reported
     * as a failure even though the RPC itself succeeded.
     */
    override fun createMinutes(
        fileId: String,
        request: OfflineMinutesRequest,
        idempotencyKey: String,
        callback: OfflineGatewayCallback<OfflineMinutesReceipt>
    ) {
        fileService.uploadFinish(
            buildUploadRequest(request).apply {
                videoId = fileId
                scene = SCENE_FILE_UPLOAD
            },
            object : RpcRequestHandler<MinutesCommonResponseModel>() {
                override fun onLoadSuccess(result: MinutesCommonResponseModel?) {
                    // A null result, a null context and an empty context all become an empty
                    // string, so all three take the failure branch below.
                    val serverTaskId = result?.context.orEmpty()
                    if (serverTaskId.isBlank()) {
                        // The code falls back from code to statusCode to ERROR_INVALID_RESPONSE.
                        // For example, a null code with statusCode 500 gives "500", and both
                        // missing gives ERROR_INVALID_RESPONSE.
                        val code = result?.code.orEmpty().ifBlank {
                            result?.statusCode?.toString().orEmpty().ifBlank {
                                ERROR_INVALID_RESPONSE
                            }
                        }
                        val message = result?.message.orEmpty()
                        callback.onFailure(
                            code,
                            message.ifBlank { "uploadFinish response has no minutes uuid" }
                        )
                    } else {
                        callback.onSuccess(
                            OfflineMinutesReceipt(
                                serverTaskId = serverTaskId,
                                async = false,
                                minutesId = serverTaskId
                            )
                        )
                    }
                }

                // Maps a transport error onto the callback. A blank code becomes
                // ERROR_CREATE_MINUTES. A blank reason falls back to the exception message and
                // then to the same constant. For example, code "" and reason "" with an exception
                // message of "timeout" give (ERROR_CREATE_MINUTES, "timeout").
                override fun onException(
                    code: String,
                    reason: String,
                    exception: Throwable?
                ) {
                    val err = ResultError().apply {
                        this.code = code
                        this.reason = reason
                    }
                    val failureCode = err.code?.takeIf { it.isNotBlank() }
                        ?: ERROR_CREATE_MINUTES
                    val failureReason = err.reason?.takeIf { it.isNotBlank() }
                        ?: exception?.message?.takeIf { it.isNotBlank() }
                        ?: ERROR_CREATE_MINUTES
                    callback.onFailure(failureCode, failureReason)
                }
            }
        )
    }

    /**
     * On success, passes on the videoId together with a fully validated OSS target. Every problem
     * along the way becomes onFailure, and each failing branch returns so the callback fires only
     * once.
     */
    override fun createUpload(
        request: OfflineMinutesRequest,
        idempotencyKey: String,
        checksum: String,
        callback: OfflineGatewayCallback<OfflineUploadAuthorization>
    ) {
        fileService.createUploadVideo(
            buildUploadRequest(request).apply {
                // The scene comes from the caller's options. A missing attribute sends an empty
                // scene instead of SCENE_FILE_UPLOAD.
                scene = request.options.attributes[ATTRIBUTE_SCENE] ?: ""
            },
            object : RpcRequestHandler<UploadFileAuthResponse>() {
                override fun onLoadSuccess(result: UploadFileAuthResponse?) {
                    val videoId = result?.videoId.orEmpty()
                    val uploadAddress = result?.uploadAddress.orEmpty()
                    val uploadAuth = result?.uploadAuth.orEmpty()
                    // All three fields are needed before decoding, because parseOssUploadTarget
                    // decodes both address and auth.
                    if (videoId.isBlank() || uploadAddress.isBlank() || uploadAuth.isBlank()) {
                        val code = result?.statusCode?.toString().orEmpty()
                            .ifBlank { ERROR_INVALID_RESPONSE }
                        val message = result?.message.orEmpty()
                        callback.onFailure(
                            code,
                            message.ifBlank { "createUploadVideo response is invalid" }
                        )
                        return
                    }

                    // A decode failure, a JSON failure with a missing key or a bad object, and a
                    // bad UTC expiration text all map to ERROR_INVALID_AUTH, each with its own
                    // fallback message.
                    val uploadTarget = try {
                        parseOssUploadTarget(uploadAddress, uploadAuth)
                    } catch (e: IOException) {
                        callback.onFailure(
                            ERROR_INVALID_AUTH,
                            e.message ?: "OSS authorization decode failed"
                        )
                        return
                    } catch (e: JSONException) {
                        callback.onFailure(
                            ERROR_INVALID_AUTH,
                            e.message ?: "OSS authorization JSON is invalid"
                        )
                        return
                    } catch (e: ParseException) {
                        callback.onFailure(
                            ERROR_INVALID_AUTH,
                            e.message ?: "OSS authorization expiration is invalid"
                        )
                        return
                    }
                    // Parsing can still yield empty strings or a non-positive expiry, so each
                    // credential field is checked again before success.
                    if (
                        uploadTarget.endpoint.isEmpty() ||
                        uploadTarget.bucket.isEmpty() ||
                        uploadTarget.objectName.isEmpty() ||
                        uploadTarget.accessKeyId.isEmpty() ||
                        uploadTarget.accessKeySecret.isEmpty() ||
                        uploadTarget.securityToken.isEmpty() ||
                        uploadTarget.expiresAtMs <= 0L
                    ) {
                        callback.onFailure(
                            ERROR_INVALID_AUTH,
                            "OSS authorization field is empty"
                        )
                        return
                    }
                    callback.onSuccess(
                        OfflineUploadAuthorization(
                            fileId = videoId,
                            target = uploadTarget
                        )
                    )
                }

                // Same mapping as in createMinutes, with ERROR_CREATE_UPLOAD as the fallback for
                // both the code and the reason.
                override fun onException(
                    code: String,
                    reason: String,
                    exception: Throwable?
                ) {
                    val err = ResultError().apply {
                        this.code = code
                        this.reason = reason
                    }
                    val failureCode = err.code?.takeIf { it.isNotBlank() }
                        ?: ERROR_CREATE_UPLOAD
                    val failureReason = err.reason?.takeIf { it.isNotBlank() }
                        ?: exception?.message?.takeIf { it.isNotBlank() }
                        ?: ERROR_CREATE_UPLOAD
                    callback.onFailure(failureCode, failureReason)
                }
            }
        )
    }

    /**
     * Requests the detail without the detail tab. Only the uuid and share URL of the response are
     * used.
     */
    override fun queryMinutes(
        serverTaskId: String,
        callback: OfflineGatewayCallback<OfflineMinutesQueryResult>
    ) {
        detailService.minutesDetailV2(
            MinutesDetailRequestV2().apply {
                uuid = serverTaskId
                enableMinutesDetailTab = false
            },
            object : RpcRequestHandler<MinutesTaskDetailModelV2>() {
                override fun onLoadSuccess(result: MinutesTaskDetailModelV2?) {
                    val data = result?.data
                    // A response without data is still a success, flagged processing, so callers
                    // can tell a missing task apart from an RPC error, which goes to onFailure.
                    if (data == null) {
                        callback.onSuccess(OfflineMinutesQueryResult(processing = true))
                        return
                    }

                    val responseTaskId = data.uuid.orEmpty()
                    callback.onSuccess(
                        OfflineMinutesQueryResult(
                            processing = false,
                            minutesId = responseTaskId.ifBlank { serverTaskId },
                            resultUrl = data.shareUrl.orEmpty()
                        )
                    )
                }

                // Same mapping again, with ERROR_QUERY_MINUTES as the fallback.
                override fun onException(
                    code: String,
                    reason: String,
                    exception: Throwable?
                ) {
                    val err = ResultError().apply {
                        this.code = code
                        this.reason = reason
                    }
                    val failureCode = err.code?.takeIf { it.isNotBlank() }
                        ?: ERROR_QUERY_MINUTES
                    val failureReason = err.reason?.takeIf { it.isNotBlank() }
                        ?: exception?.message?.takeIf { it.isNotBlank() }
                        ?: ERROR_QUERY_MINUTES
                    callback.onFailure(failureCode, failureReason)
                }
            }
        )
    }

    private companion object {
        /**
         * Builds the request shared by createUploadVideo and uploadFinish. Each caller then sets
         * its own scene, and uploadFinish also sets videoId.
         */
        fun buildUploadRequest(request: OfflineMinutesRequest): UploadFileAuthRequest {
            val file = File(request.audioPath)
            val title = request.options.attributes[ATTRIBUTE_TITLE]
            return UploadFileAuthRequest().apply {
                // A blank or missing title attribute falls back to the audio file's name, for
                // example "rec.m4a" for "/data/rec.m4a".
                this.title = title?.takeIf { it.isNotBlank() } ?: file.name
                filePath = request.audioPath
                // The size is left null when the path is not an existing regular file, rather than
                // sending 0.
                size = if (file.isFile) file.length() else null
                pushMinutesCard = true
            }
        }

        const val ATTRIBUTE_TITLE = "title"
        const val ATTRIBUTE_SCENE = "scene"
        const val SCENE_FILE_UPLOAD = "file_upload"
        const val ERROR_CREATE_UPLOAD = "offline_create_upload_failed"
        const val ERROR_CREATE_MINUTES = "offline_create_minutes_failed"
        const val ERROR_QUERY_MINUTES = "offline_query_minutes_failed"
        const val ERROR_INVALID_RESPONSE = "offline_rpc_invalid_response"
        const val ERROR_INVALID_AUTH = "oss_upload_invalid_authorization"
    }
}
