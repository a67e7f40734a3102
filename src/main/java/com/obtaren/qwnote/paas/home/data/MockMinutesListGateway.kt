/*
 * Serves the home minutes list and deletions from a local cache directory instead of the network,
 * behind the same gateway interface as the RPC-backed version. Each list call reads the cached
 * records, filters them by the request's conditions, cuts one page out with paginate and converts
 * each record into a PortalTaskModel through toModel. Tag and collected queries always page over
 * an empty list, so they still validate offset and page size but never return items. Deletions
 * remove entries from the shared cache, so later list calls no longer return them.
 */
package com.obtaren.qwnote.paas.home.data

import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.paas.detail.rpc.model.HardwareFileInfoModel
import com.obtaren.qwnote.paas.detail.rpc.model.PortalTaskModel
import com.obtaren.qwnote.paas.detail.rpc.model.QueryPlayInfo
import com.obtaren.qwnote.paas.detail.rpc.model.SourceInfoModel
import com.obtaren.qwnote.paas.home.idl.BatchDeleteMinutesItem
import com.obtaren.qwnote.paas.home.idl.BatchDeleteMinutesRequest
import com.obtaren.qwnote.paas.home.idl.BatchDeleteMinutesResponse
import com.obtaren.qwnote.paas.home.model.MinutesListQuery
import com.obtaren.qwnote.paas.home.rpc.model.DeleteMinutesTaskRequest
import com.obtaren.qwnote.paas.home.rpc.model.FetchMinutesDataListReqModel
import com.obtaren.qwnote.paas.home.rpc.model.FetchMinutesDataListRspModel
import com.obtaren.qwnote.paas.home.rpc.model.FetchMinutesListByTagReqModel
import com.obtaren.qwnote.paas.home.rpc.model.QueryCollectedMinutesReqModel
import com.obtaren.qwnote.paas.home.rpc.model.QueryCollectedMinutesRspModel
import com.obtaren.qwnote.paas.mock.MockMinutesServerCache
import com.obtaren.qwnote.paas.mock.MockMinutesServerRecord
import java.io.File

/**
 * 基于本地缓存文件的 mock 列表适配层。
 *
 * offset 为字符串形式的下标；空 offset 视作 0，超出范围时返回空页。
 * `businessType` 固定为 `BUSINESS_UPLOAD`，顶层 `scene` 统一写真实 `sourceId`。
 * 删除只作用于本地 mock 缓存。
 */
internal class MockMinutesListGateway(rootDir: File) : MinutesListGateway {

    /**
     * Shared by every call in this gateway: a null from records() means the cache is unavailable,
     * and the result of remove decides which deletions count as successful.
     */
    private val cache = MockMinutesServerCache(rootDir)

    override fun fetchMinutesDataList(
        request: FetchMinutesDataListReqModel,
        callback: QNCallback<FetchMinutesDataListRspModel>,
    ) {
        val records = cache.records()
        // An unreadable cache is reported as an error rather than an empty page, so the caller can
        // tell it apart from an empty list.
        if (records == null) {
            callback.onException(QNError(ERROR_CACHE, CACHE_ERROR_MESSAGE))
            return
        }
        // 分享/收藏暂无对应 mock 数据；来源筛选只认 all 与硬件来源。
        val filteredRecords = when {
            request.belongingConditionId.orEmpty() == MinutesListQuery.TAB_SHARED ||
                request.belongingConditionId.orEmpty() == MinutesListQuery.TAB_COLLECTED -> emptyList()

            // An empty or missing source list lets every record through; a non-empty list passes
            // only if it contains "all" or the hardware source id, so a list naming only the
            // file-upload id yields an empty page.
            request.sourceConditionIdList.orEmpty().let {
                it.isNotEmpty() && !it.contains(MinutesListQuery.SOURCE_ALL) && !it.contains(SOURCE_HARDWARE)
            } -> emptyList()

            else -> records
        }
        // A null page means paginate has already reported the error, so returning here keeps the
        // callback from firing twice.
        val page = paginate(filteredRecords, request.offset, request.pageSize, callback) ?: return
        callback.onSuccess(
            FetchMinutesDataListRspModel().apply {
                offset = page.nextOffset
                hasMore = page.hasMore
                itemList = page.records.map(::toModel)
                needJumpToGuidePage = false
                needShowRecordMinutesBubble = false
            },
        )
    }

    override fun fetchMinutesListByTag(
        request: FetchMinutesListByTagReqModel,
        callback: QNCallback<FetchMinutesDataListRspModel>,
    ) {
        // Paging over an empty list still rejects a bad offset or page size; a valid request
        // always gets nextOffset "0" and hasMore false, because start and end both clamp to zero.
        val page = paginate(emptyList(), request.offset, request.pageSize, callback) ?: return
        callback.onSuccess(
            FetchMinutesDataListRspModel().apply {
                offset = page.nextOffset
                hasMore = page.hasMore
                itemList = emptyList()
                needJumpToGuidePage = false
                needShowRecordMinutesBubble = false
            },
        )
    }

    override fun queryCollectedMinutes(
        request: QueryCollectedMinutesReqModel,
        callback: QNCallback<QueryCollectedMinutesRspModel>,
    ) {
        // Same empty paging as the tag query, so the collected list is always empty.
        val page = paginate(emptyList(), request.offset, request.pageSize, callback) ?: return
        callback.onSuccess(
            QueryCollectedMinutesRspModel().apply {
                offset = page.nextOffset
                hasMore = page.hasMore
                itemList = emptyList()
            },
        )
    }

    override fun batchDeleteTaskV2(
        request: BatchDeleteMinutesRequest,
        callback: QNCallback<BatchDeleteMinutesResponse>,
    ) {
        callback.onSuccess(
            BatchDeleteMinutesResponse().apply {
                code = 200
                // The filter calls cache.remove once per item in request order, so deletion
                // happens while the success list is built; only items whose removal returns true
                // are reported, and the code is 200 even when none succeed.
                deleteSuccessItems = request.items.filter { item: BatchDeleteMinutesItem -> cache.remove(item.uuid.orEmpty()) }
            },
        )
    }

    override fun deleteTaskV2(
        request: DeleteMinutesTaskRequest,
        callback: QNCallback<Unit>,
    ) {
        val uuid = request.uuid.orEmpty()
        if (uuid.isBlank()) {
            callback.onException(QNError(ERROR_INVALID_ARGUMENT, "mock delete uuid is empty"))
        } else if (cache.remove(uuid)) {
            callback.onSuccess(Unit)
        } else {
            // A uuid the cache could not remove gets the same code and message as an unreadable
            // cache.
            callback.onException(QNError(ERROR_CACHE, CACHE_ERROR_MESSAGE))
        }
    }

    /**
     * Reports invalid input through callback.onException and returns null; otherwise returns one
     * slice. Example: with 45 records, offset "40" and no page size, pageSize is 20, start is 40
     * and end clamps to 45, so five records return with nextOffset "45" and hasMore false.
     */
    private fun paginate(
        records: List<MockMinutesServerRecord>,
        rawOffset: String?,
        rawPageSize: Int?,
        callback: QNCallback<*>,
    ): MockPage? {
        // A null or blank offset means the first page; text such as "abc" fails toIntOrNull and is
        // rejected below together with negative values.
        val offset = rawOffset.orEmpty().ifBlank { "0" }.toIntOrNull()
        if (offset == null || offset < 0) {
            callback.onException(QNError(ERROR_INVALID_ARGUMENT, "mock list offset is invalid"))
            return null
        }
        val pageSize = rawPageSize ?: 20
        if (pageSize <= 0) {
            callback.onException(QNError(ERROR_INVALID_ARGUMENT, "mock list pageSize is invalid"))
            return null
        }

        // Clamping both bounds to records.size turns an offset past the end into an empty page
        // whose nextOffset equals the list size, instead of an exception from subList.
        val start = offset.coerceAtMost(records.size)
        val end = (start + pageSize).coerceAtMost(records.size)
        return MockPage(
            records = records.subList(start, end),
            nextOffset = end.toString(),
            hasMore = end < records.size,
        )
    }

    /**
     * Every record becomes a completed audio task; all creation and modification times come from
     * createdAtMs, and endTime adds durationMs, so 1000 plus 60000 gives 61000.
     */
    private fun toModel(record: MockMinutesServerRecord): PortalTaskModel =
        PortalTaskModel().also { model ->
            model.taskId = record.taskId
            model.uuid = record.taskUuid
            model.status = STATUS_COMPLETED
            model.title = record.title
            model.duration = record.durationMs
            model.startTime = record.createdAtMs
            model.endTime = record.createdAtMs + record.durationMs
            model.lastModified = record.createdAtMs
            model.gmtCreate = record.createdAtMs
            model.gmtModified = record.createdAtMs
            model.size = record.sizeBytes
            // sceneType, the source name and the hardware file info below all branch on the
            // hardware source id; any other source id is shown as a local file upload.
            model.sceneType = if (record.sourceId == SOURCE_HARDWARE) SCENE_HARDWARE_CLOUD else SCENE_FILE_UPLOAD
            model.scene = record.sourceId
            model.sourceInfoModel = SourceInfoModel().apply {
                sourceId = record.sourceId
                name = if (record.sourceId == SOURCE_HARDWARE) SOURCE_NAME_A1 else SOURCE_NAME_FILE_UPLOAD
            }
            model.playInfo = QueryPlayInfo().apply {
                mobileAudioUrl = record.serverLocalUrl
                duration = record.durationMs
                size = record.sizeBytes
            }
            if (record.sourceId == SOURCE_HARDWARE) {
                model.hardwareFileInfoModel = HardwareFileInfoModel().apply {
                    fileId = record.fileId
                    fid = record.fid.toString()
                    // A deviceId that is not a valid long leaves the model's deviceId null instead
                    // of failing the conversion.
                    deviceId = record.deviceId.toLongOrNull()
                    accountType = ACCOUNT_PERSONAL
                }
            }
            model.mediaType = MEDIA_AUDIO
            model.businessType = BUSINESS_UPLOAD
            model.remainDays = NEVER_EXPIRES
        }

    /**
     * Result of paginate: this page's records, the end index as text for the caller to send as the
     * next offset, and whether records remain after it.
     */
    private data class MockPage(
        val records: List<MockMinutesServerRecord>,
        val nextOffset: String,
        val hasMore: Boolean,
    )

    companion object {
        private const val SOURCE_HARDWARE = "dd_hardware"
        private const val SOURCE_NAME_A1 = "A1"
        private const val SOURCE_FILE_UPLOAD = "file_upload"
        private const val SOURCE_NAME_FILE_UPLOAD = "本地文件"
        private const val BUSINESS_UPLOAD = 2
        private const val MEDIA_AUDIO = "audio"
        private const val STATUS_COMPLETED = 14
        private const val ACCOUNT_PERSONAL = "0"
        private const val SCENE_HARDWARE_CLOUD = 0
        private const val SCENE_FILE_UPLOAD = 1
        private const val NEVER_EXPIRES = -1
        private const val ERROR_CACHE = "-1"
        private const val ERROR_INVALID_ARGUMENT = "-3"
        private const val CACHE_ERROR_MESSAGE = "mock minutes cache unavailable"
    }
}
