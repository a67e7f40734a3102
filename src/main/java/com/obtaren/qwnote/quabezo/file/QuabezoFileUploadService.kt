/*
 * Uploads a local recording and any sidecar files to object storage, then records the resulting
 * object ids on the server. upload checks the request, wraps the caller's callback so a
 * QNStatOperation is finished on success or failure, and starts requestAuthorizationAndUpload.
 * That method gets an authorization from taskCreator, retries once with a fresh one when needed,
 * and uploads the main file through uploadService. After that, uploadSidecarFrom uploads the
 * sidecars one after another and fills a shared ordered map of their ids. It then calls
 * fileUpdater and reports the combined result. Each stage is reported through trackCloudStage.
 */
package com.obtaren.qwnote.quabezo.file

import com.obtaren.qwnote.base.utils.QNStatOperation
import com.obtaren.qwnote.quabezo.QuabezoServer
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.FileDTO
import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.paas.upload.MinutesUploadCallback
import com.obtaren.qwnote.paas.upload.MinutesUploadFile
import com.obtaren.qwnote.paas.upload.MinutesUploadResult
import com.obtaren.qwnote.paas.upload.MinutesUploadService
import app.trace2.SidecarFile
import java.io.File

/**
 * The primary constructor takes the two server calls as plain functions. The public constructor
 * binds them to QuabezoServer methods, and createForTesting passes them in directly.
 */
class QuabezoFileUploadService private constructor(
    private val taskCreator: (QuabezoFileUploadRequest, Callback<QuabezoOssUploadAuthorization>) -> Unit,
    private val fileUpdater: (QuabezoFileEntry, Map<String, String>, QuabezoFileUploadStorage, Callback<FileDTO>) -> Unit,
    private val uploadService: MinutesUploadService,
) {
    constructor(server: QuabezoServer, uploadService: MinutesUploadService) : this(
        server::createOssFileUploadTask,
        server::updateCloudFileAssets,
        uploadService,
    )

    /**
     * Nothing reaches the network unless deviceId and fileId are non-blank, fid is positive, and
     * the path names a non-empty regular file. For example, an entry with fid 0 fails at once with
     * quabezo_file_upload_invalid_request, and no stat operation is created.
     */
    fun upload(request: QuabezoFileUploadRequest, callback: QuabezoFileUploadCallback) {
        val file = File(request.entry.filePath)
        if (request.entry.deviceId.isBlank() || request.entry.fid <= 0L || request.entry.fileId.isBlank() ||
            !file.isFile || file.length() <= 0L
        ) {
            callback.onFailure("quabezo_file_upload_invalid_request", "A1 upload file request is invalid")
            return
        }

        // durationMs / 1000.0 gives seconds as a Double, so 90500 ms is measured as 90.5. fileSize
        // is in bytes.
        val operation = QNStatOperation(
            module = "minutes",
            point = "file_upload",
            measures = mapOf(
                "fileDuration" to request.entry.durationMs / 1000.0,
                "fileSize" to file.length().toDouble(),
            ),
        )
        // Starting at attempt 0 gives exactly one retry. The wrapper finishes the operation before
        // it forwards the outcome, while progress passes through untouched.
        requestAuthorizationAndUpload(
            request = request,
            attempt = 0,
            callback = object : QuabezoFileUploadCallback {
                override fun onFailure(code: String, message: String) {
                    operation.finish(success = false, errorCode = code)
                    callback.onFailure(code, message)
                }

                override fun onProgress(progress: Int) {
                    callback.onProgress(progress)
                }

                override fun onSuccess(result: QuabezoFileUploadResult) {
                    operation.finish(success = true)
                    callback.onSuccess(result)
                }
            },
        )
    }

    /**
     * Each call asks taskCreator for a new task and authorization. A retry repeats the whole
     * sequence with attempt 1, and at attempt 1 no further retry happens.
     */
    private fun requestAuthorizationAndUpload(
        request: QuabezoFileUploadRequest,
        attempt: Int,
        callback: QuabezoFileUploadCallback,
    ) {
        val file = File(request.entry.filePath)
        taskCreator(request, object : Callback<QuabezoOssUploadAuthorization> {
            override fun onException(code: String, msg: String) {
                request.entry.trackCloudStage("create_upload_file_task", false, code, msg)
                callback.onFailure(code, msg)
            }

            override fun onSuccess(authorization: QuabezoOssUploadAuthorization) {
                request.entry.trackCloudStage("create_upload_file_task", true)
                // isExpired also treats credentials that expire within 30 seconds as expired, so
                // no upload starts with them.
                if (authorization.isExpired()) {
                    if (attempt < 1) {
                        requestAuthorizationAndUpload(request, attempt + 1, callback)
                    } else {
                        val message = "A1 OSS authorization is expired"
                        // When the retry is used up, the failure is tracked under
                        // upload_file_to_space, although create_upload_file_task was just tracked
                        // as successful.
                        request.entry.trackCloudStage(
                            "upload_file_to_space",
                            false,
                            "quabezo_oss_authorization_expired",
                            message,
                        )
                        callback.onFailure("quabezo_oss_authorization_expired", message)
                    }
                    return
                }

                val upload = MinutesUploadFile(file.absolutePath, file.name, request.contentType)
                uploadService.uploadOss(upload, authorization.target, object : MinutesUploadCallback {
                    override fun onProgress(progress: Int) = callback.onProgress(progress)

                    override fun onSuccess(result: MinutesUploadResult) {
                        request.entry.trackCloudStage("upload_file_to_space", true)
                        // A blank remoteFileId falls back to the authorization's objectName. This
                        // id later serves as the base for the sidecar object names.
                        val fileId = result.remoteFileId.ifBlank { authorization.objectName }
                        uploadSidecars(request, authorization, fileId, callback)
                    }

                    override fun onFailure(code: String, message: String) {
                        // Only the credential error codes listed in isCredentialFailure cause a
                        // retry, and only on the first attempt. Any other failure is tracked and
                        // reported as it is.
                        if (code.isCredentialFailure() && attempt < 1) {
                            requestAuthorizationAndUpload(request, attempt + 1, callback)
                        } else {
                            request.entry.trackCloudStage("upload_file_to_space", false, code, message)
                            callback.onFailure(code, message)
                        }
                    }
                })
            }
        })
    }

    /**
     * The map is insertion-ordered, so sidecarSidecarIds keep the order in which the uploads
     * succeeded. It is keyed by each sidecar's attributeName.
     */
    private fun uploadSidecars(
        request: QuabezoFileUploadRequest,
        authorization: QuabezoOssUploadAuthorization,
        fileId: String,
        callback: QuabezoFileUploadCallback,
    ) {
        val sidecarIds = linkedMapOf<String, String>()
        uploadSidecarFrom(sidecarFiles(request.entry), request, authorization, fileId, sidecarIds, callback, 0)
    }

    /**
     * Recursion driven by callbacks. Each step uploads the sidecar at index and calls itself with
     * index + 1 from the upload callback. When index reaches the list size, which happens at once
     * if there are no sidecars, the file update runs.
     */
    private fun uploadSidecarFrom(
        sidecarFiles: List<SidecarFile>,
        request: QuabezoFileUploadRequest,
        authorization: QuabezoOssUploadAuthorization,
        fileId: String,
        sidecarIds: LinkedHashMap<String, String>,
        callback: QuabezoFileUploadCallback,
        index: Int,
    ) {
        if (index >= sidecarFiles.size) {
            // The entry is copied with the final fileId and with bucketName as spaceId. The
            // storage choice from the request is passed through unchanged.
            val updatedEntry = request.entry.copy(fileId = fileId, spaceId = authorization.bucketName)
            fileUpdater(updatedEntry, sidecarIds, request.storage, object : Callback<FileDTO> {
                override fun onException(code: String, msg: String) {
                    callback.onFailure(code, msg)
                }

                override fun onSuccess(fileDto: FileDTO) {
                    callback.onSuccess(
                        QuabezoFileUploadResult(
                            taskId = authorization.taskId,
                            bucketName = authorization.bucketName,
                            objectName = fileId,
                            fileDTO = fileDto,
                            sidecarObjectNames = sidecarIds,
                        ),
                    )
                }
            })
            return
        }

        val sidecar = sidecarFiles[index]
        // With a fileId of "rec/abc.wav" and the extension "doa", the objectName becomes
        // "rec/abc.doa". Only objectName is replaced in the target, so sidecars use the main
        // upload's bucket and credentials.
        val objectName = fileId.withExtension(sidecar.extension)
        uploadService.uploadOss(
            MinutesUploadFile(sidecar.file.absolutePath, sidecar.file.name, sidecar.contentType),
            authorization.target.copy(objectName = objectName),
            object : MinutesUploadCallback {
                // Sidecar progress is not forwarded, so the caller only ever sees progress for the
                // main file.
                override fun onProgress(progress: Int) = Unit

                override fun onSuccess(result: MinutesUploadResult) {
                    // The key is the sidecar's attributeName, for example "doaObjectName". A blank
                    // remoteFileId falls back to the derived objectName.
                    sidecarIds[sidecar.attributeName] = result.remoteFileId.ifBlank { objectName }
                    uploadSidecarFrom(
                        sidecarFiles,
                        request,
                        authorization,
                        fileId,
                        sidecarIds,
                        callback,
                        index + 1,
                    )
                }

                override fun onFailure(code: String, message: String) {
                    // A failed sidecar upload is skipped; continue with the next one.
                    uploadSidecarFrom(
                        sidecarFiles,
                        request,
                        authorization,
                        fileId,
                        sidecarIds,
                        callback,
                        index + 1,
                    )
                }
            },
        )
    }

    companion object {
        /**
         * Builds the service from the raw functions, with no QuabezoServer needed.
         */
        internal fun createForTesting(
            taskCreator: (QuabezoFileUploadRequest, Callback<QuabezoOssUploadAuthorization>) -> Unit,
            fileUpdater: (QuabezoFileEntry, Map<String, String>, QuabezoFileUploadStorage, Callback<FileDTO>) -> Unit,
            uploadService: MinutesUploadService,
        ): QuabezoFileUploadService = QuabezoFileUploadService(taskCreator, fileUpdater, uploadService)
    }
}
