/*
 * Renames a realtime file: updateTitle checks the request, queryFilePage walks the device's file
 * list page by page until a file's deviceId and "fid" attribute match, and updateFile sends an
 * update built from that file's stored fields plus the new name. Each step starts the next from
 * inside an asynchronous RPC handler, and every path ends in a single call on the caller's
 * callback: Unit after the update call succeeds, or a QNError. Paging state travels in parameters,
 * so the instance keeps no per-request state.
 */
package com.obtaren.qwnote.quabezo.realtime

import com.alibaba.android.dingtalkbase.rpc.RpcRequestHandler
import com.selrovel.idl.service.ResultError
import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.client.DeviceFileIService
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.FileDTO
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.QueryFileListRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.QueryFileListResultModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.UpdateFileRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.UpdateFileResultModel
import com.obtaren.qwnote.rpc.LiteRPC
import com.obtaren.qwnote.rpc.RpcHelper
import app.result.ResultErrorFactory

/** RPC gateway that locates the realtime file before renaming it. */
class RpcQuabezoRealtimeFileTitleGateway(
    private val service: DeviceFileIService = LiteRPC.instance.getService(DeviceFileIService::class.java)
) : QuabezoRealtimeFileTitleGateway {

    /**
     * Fails at once on bad input without any RPC; otherwise starts the search on the first page.
     */
    override fun updateTitle(
        request: QuabezoRealtimeFileTitleRequest,
        callback: QNCallback<Unit>
    ) {
        // accountType may be 0 but not negative; deviceId and fid must be positive; blank account
        // ids and names are rejected.
        if (request.accountType < 0 ||
            request.accountId.isBlank() ||
            request.deviceId <= 0L ||
            request.fid <= 0L ||
            request.fileName.isBlank()
        ) {
            callback.onException(
                QNError(
                    ERROR_INVALID_REQUEST,
                    "realtime file title request is invalid"
                )
            )
            return
        }
        // The search always starts from cursor "0" with no cursors seen yet.
        queryFilePage(
            request = request,
            cursor = INITIAL_CURSOR,
            seenCursors = emptySet(),
            callback = callback
        )
    }

    /**
     * Queries one page of the device's files and then either updates the match, recurses to the
     * next page or reports not found.
     */
    private fun queryFilePage(
        request: QuabezoRealtimeFileTitleRequest,
        cursor: String,
        seenCursors: Set<String>,
        callback: QNCallback<Unit>
    ) {
        val model = QueryFileListRequestModel().apply {
            this.accountType = request.accountType
            this.accountId = request.accountId
            // Every page request gets its own request id.
            this.requestId = RpcHelper.buildRequestId()
            // Fetches up to 100 files per page.
            this.pageSize = FILE_LIST_PAGE_SIZE
            this.cursor = cursor
            this.deviceId = request.deviceId
        }
        service.queryFileList(
            model,
            object : RpcRequestHandler<QueryFileListResultModel>() {
                override fun onException(
                    code: String,
                    reason: String,
                    throwable: Throwable?
                ) {
                    // Builds a ResultError from the RPC code and reason, then falls back to
                    // ERROR_QUERY_FILE and the throwable's message when these are blank.
                    val error = ResultErrorFactory.createResultError(
                        code,
                        "code",
                        reason,
                        "reason",
                        code,
                        reason
                    )
                    callback.onException(
                        QNError(
                            error.codeOr(ERROR_QUERY_FILE),
                            error.messageOr(
                                throwable,
                                ERROR_QUERY_FILE
                            )
                        )
                    )
                }

                override fun onLoadSuccess(result: QueryFileListResultModel?) {
                    if (result == null) {
                        callback.onException(
                            QNError(
                                ERROR_INVALID_RESPONSE,
                                "queryFileList response is invalid"
                            )
                        )
                        return
                    }
                    // A null fileList counts as an empty page, so the search moves on or ends
                    // instead of failing.
                    val files = result.fileList.orEmpty()
                    // Only the first matching file on the first page that has one is renamed.
                    val target = files.firstOrNull { it.matches(request) }
                    if (target != null) {
                        updateFile(target, request, callback)
                        return
                    }

                    val nextCursor = result.nextCursor.orEmpty()
                    // Stops on a cursor that is blank, unchanged or already used, so a looping
                    // server cannot cause endless requests. Example: page "0" returns "a", page
                    // "a" (seen {"0"}) returns "0", which is in seen, so the search ends as not
                    // found.
                    val canQueryNextPage = result.hasMore == true &&
                        nextCursor.isNotBlank() &&
                        nextCursor != cursor &&
                        nextCursor !in seenCursors
                    if (canQueryNextPage) {
                        queryFilePage(
                            request = request,
                            cursor = nextCursor,
                            seenCursors = seenCursors + cursor,
                            callback = callback
                        )
                        return
                    }

                    // Reached when no page matched and no usable next cursor remains.
                    callback.onException(
                        QNError(
                            ERROR_FILE_NOT_FOUND,
                            "realtime file is not available"
                        )
                    )
                }
            }
        )
    }

    /**
     * Sends the rename for the found file. Identity fields come from the server's record, not from
     * the request.
     */
    private fun updateFile(
        file: FileDTO,
        request: QuabezoRealtimeFileTitleRequest,
        callback: QNCallback<Unit>
    ) {
        val fileId = file.fileId.orEmpty()
        val accountType = file.accountType
        val accountId = file.accountId.orEmpty()
        // The update needs a non-blank fileId and accountId and a non-negative accountType from
        // the response; otherwise the response counts as invalid.
        if (fileId.isBlank() || accountType == null || accountType < 0 || accountId.isBlank()) {
            callback.onException(
                QNError(
                    ERROR_INVALID_RESPONSE,
                    "realtime file identity is invalid"
                )
            )
            return
        }

        val model = UpdateFileRequestModel().apply {
            // accountType is known to be non-null and at least 0 here because of the check above.
            this.accountType = file.accountType
            this.accountId = file.accountId
            this.fileId = fileId
            // Only the name comes from the request; md5, group, space, dentry, source and duration
            // are copied from the found file.
            this.fileName = request.fileName
            this.md5 = file.md5
            this.requestId = RpcHelper.buildRequestId()
            this.groupId = file.groupId
            this.spaceId = file.spaceId
            this.dentryUuid = file.dentryUuid
            this.source = file.source
            this.duration = file.duration
        }
        service.updateFile(
            model,
            object : RpcRequestHandler<UpdateFileResultModel>() {
                override fun onException(
                    code: String,
                    reason: String,
                    throwable: Throwable?
                ) {
                    // Same error mapping as the query, with ERROR_UPDATE_FILE as the fallback code
                    // and message.
                    val error = ResultErrorFactory.createResultError(
                        code,
                        "code",
                        reason,
                        "reason",
                        code,
                        reason
                    )
                    callback.onException(
                        QNError(
                            error.codeOr(ERROR_UPDATE_FILE),
                            error.messageOr(
                                throwable,
                                ERROR_UPDATE_FILE
                            )
                        )
                    )
                }

                // Any success, including a null result, is reported as Unit.
                override fun onLoadSuccess(result: UpdateFileResultModel?) {
                    callback.onSuccess(Unit)
                }
            }
        )
    }

    /**
     * A file matches only if its deviceId equals the request's and its "fid" attribute parses as a
     * Long equal to request.fid. Example: "42" matches fid 42, while a missing or non-numeric
     * value such as "x" never matches.
     */
    private fun FileDTO.matches(request: QuabezoRealtimeFileTitleRequest): Boolean {
        if (deviceId != request.deviceId) return false
        val attributeFid = attributes?.get(ATTRIBUTE_FID)?.toLongOrNull() ?: return false
        return attributeFid == request.fid
    }

    /**
     * Uses the error's code unless it is null or blank.
     */
    private fun ResultError?.codeOr(default: String): String {
        return this?.code?.takeIf { it.isNotBlank() } ?: default
    }

    /**
     * Picks the first non-blank text in order: the error reason, then the throwable message, then
     * the given default.
     */
    private fun ResultError?.messageOr(
        throwable: Throwable?,
        default: String
    ): String {
        return this?.reason?.takeIf { it.isNotBlank() }
            ?: throwable?.message?.takeIf { it.isNotBlank() }
            ?: default
    }

    private companion object {
        const val FILE_LIST_PAGE_SIZE = 100
        const val INITIAL_CURSOR = "0"
        const val ATTRIBUTE_FID = "fid"
        const val ERROR_FILE_NOT_FOUND = "quabezo_realtime_file_not_found"
        const val ERROR_INVALID_REQUEST = "quabezo_realtime_invalid_file_title_request"
        const val ERROR_INVALID_RESPONSE = "quabezo_realtime_invalid_file_response"
        const val ERROR_QUERY_FILE = "quabezo_realtime_query_file_failed"
        const val ERROR_UPDATE_FILE = "quabezo_realtime_update_file_failed"
    }
}
