/*
 * Loads, deletes and caches pages of minutes through a MinutesListGateway and maps the raw
 * responses into MinutesListPage. Every operation reads cacheStore.currentScope() before its async
 * work, so later cache writes, clears and reads use the scope that was active when the call began.
 * A successful load stores the raw response as JSON on cacheExecutor, and loadCachedPage decodes
 * it with the same tab routing. With the one-argument constructor, the store is empty and cache
 * work runs inline.
 */
package com.obtaren.qwnote.paas.home.data

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONException
import com.obtaren.qwnote.base.api.QNTrace
import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.paas.QwenNoteMinutes
import com.obtaren.qwnote.paas.detail.rpc.model.PortalTaskModel
import com.obtaren.qwnote.paas.home.idl.BatchDeleteMinutesItem
import com.obtaren.qwnote.paas.home.idl.BatchDeleteMinutesRequest
import com.obtaren.qwnote.paas.home.idl.BatchDeleteMinutesResponse
import com.obtaren.qwnote.paas.home.model.MinutesListPage
import com.obtaren.qwnote.paas.home.model.MinutesListQuery
import com.obtaren.qwnote.paas.home.rpc.model.DeleteMinutesTaskRequest
import com.obtaren.qwnote.paas.home.rpc.model.FetchMinutesDataListReqModel
import com.obtaren.qwnote.paas.home.rpc.model.FetchMinutesDataListRspModel
import com.obtaren.qwnote.paas.home.rpc.model.FetchMinutesListByTagReqModel
import com.obtaren.qwnote.paas.home.rpc.model.QueryCollectedMinutesReqModel
import com.obtaren.qwnote.paas.home.rpc.model.QueryCollectedMinutesRspModel
import com.obtaren.qwnote.paas.model.MinutesItem
import java.util.concurrent.Executor

/**
 * The constructor is private, so a real store and executor can only be supplied through withCache.
 */
internal class MinutesListRepository private constructor(
    private val gateway: MinutesListGateway,
    private val cacheStore: MinutesListCacheStore,
    private val cacheExecutor: Executor
) {
    /**
     * This default has no cache, and its executor runs work on the calling thread.
     */
    constructor(gateway: MinutesListGateway) : this(gateway, EmptyMinutesListCacheStore, directExecutor)

    fun loadPage(
        query: MinutesListQuery,
        callback: QNCallback<MinutesListPage>
    ) {
        // Blank tab ids and non-positive page sizes are rejected with code "-3" before any request
        // is sent.
        if (query.tabId.isBlank()) {
            callback.onException(QNError("-3", "tabId is empty"))
            return
        }
        if (query.pageSize <= 0) {
            callback.onException(QNError("-3", "pageSize must be greater than zero"))
            return
        }
        // The scope is read before the request starts, so a scope change while the request is in
        // flight does not redirect this response's cache write.
        val cacheScope = cacheStore.currentScope()
        // Routing works like this: "collected" goes to the collected endpoint, the three fixed tab
        // ids go to the data-list endpoint as today tabs, and any other id is sent as a tag. For
        // example, tabId "work" calls fetchMinutesListByTag with tagId "work".
        when (query.tabId) {
            MinutesListQuery.TAB_COLLECTED -> gateway.queryCollectedMinutes(
                QueryCollectedMinutesReqModel().apply {
                    this.pageSize = query.pageSize
                    this.offset = query.offset
                    sourceConditionIdList = query.sourceConditionIds
                },
                mappingCallback(cacheScope, query, callback) { model: QueryCollectedMinutesRspModel ->
                    model.toPage()
                }
            )

            MinutesListQuery.TAB_RECENT, MinutesListQuery.TAB_CREATED, MinutesListQuery.TAB_SHARED -> gateway.fetchMinutesDataList(
                FetchMinutesDataListReqModel().apply {
                    this.pageSize = query.pageSize
                    this.offset = query.offset
                    // Each fixed tab id is sent as its own belonging condition.
                    belongingConditionId = query.tabId
                    sourceConditionIdList = query.sourceConditionIds
                },
                mappingCallback(cacheScope, query, callback) { model: FetchMinutesDataListRspModel ->
                    model.toPage(isTodayTab = true)
                }
            )

            else -> gateway.fetchMinutesListByTag(
                FetchMinutesListByTagReqModel().apply {
                    this.pageSize = query.pageSize
                    this.offset = query.offset
                    tagId = query.tabId
                    sourceConditionIdList = query.sourceConditionIds
                },
                mappingCallback(cacheScope, query, callback) { model: FetchMinutesDataListRspModel ->
                    model.toPage(isTodayTab = false)
                }
            )
        }
    }

    // Caches the raw response before handing the mapped page to the caller.
    private fun <T : Any> mappingCallback(
        cacheScope: String,
        query: MinutesListQuery,
        callback: QNCallback<MinutesListPage>,
        mapper: (T) -> MinutesListPage
    ): QNCallback<T> = object : QNCallback<T> {
        override fun onException(error: QNError) {
            callback.onException(error)
        }

        // The raw result is cached first, and the caller then receives the mapped page.
        override fun onSuccess(result: T) {
            cacheResult(cacheScope, query, result)
            callback.onSuccess(mapper(result))
        }
    }

    fun toPage(model: FetchMinutesDataListRspModel, isTodayTab: Boolean) = model.toPage(isTodayTab)

    fun toPage(model: QueryCollectedMinutesRspModel) = model.toPage()

    /**
     * If serialization fails, caching is skipped silently. With the inline executor, the write
     * happens on the thread that delivered the response.
     */
    fun cacheResult(
        cacheScope: String,
        query: MinutesListQuery,
        result: Any
    ) {
        val payload = try {
            JSON.toJSONString(result)
        } catch (e: JSONException) {
            return
        }
        cacheExecutor.execute { cacheStore.write(cacheScope, query, payload) }
    }

    fun delete(
        item: PortalTaskModel,
        callback: QNCallback<Unit>
    ) {
        val uuid = item.uuid
        // A missing uuid fails fast with code "-3", and the gateway is not called.
        if (uuid.isNullOrBlank()) {
            callback.onException(QNError("-3", "taskUuid is empty"))
            return
        }
        val cacheScope = cacheStore.currentScope()
        gateway.deleteTaskV2(
            DeleteMinutesTaskRequest().also {
                // Null fields fall back to 0 for taskId and -1 for bizType.
                it.taskId = item.taskId ?: 0
                it.uuid = item.uuid ?: ""
                it.bizType = item.businessType ?: -1
            },
            object : QNCallback<Unit> {
                override fun onException(error: QNError) {
                    callback.onException(error)
                }

                override fun onSuccess(result: Unit) {
                    // The whole captured scope is cleared, not just one entry, so every cached tab
                    // reloads from the network next time.
                    cacheExecutor.execute { cacheStore.clear(cacheScope) }
                    callback.onSuccess(Unit)
                }
            }
        )
    }

    fun batchDelete(items: List<PortalTaskModel>, callback: QNCallback<Set<String>>) {
        // A batch must hold 1 to 20 items, each with a uuid and a businessType. A single bad item
        // rejects the whole batch.
        if (items.isEmpty() || items.size > 20 || items.any { it.uuid.isNullOrBlank() || it.businessType == null }) {
            callback.onException(QNError("-3", "invalid batch deletion items"))
            return
        }
        val request = BatchDeleteMinutesRequest()
        // Items that share a uuid are collapsed and the first one is kept. For example, three
        // items where two share a uuid become two request items.
        request.items = items.distinctBy { it.uuid }.map {
            BatchDeleteMinutesItem().also { requestItem ->
                requestItem.uuid = it.uuid
                requestItem.bizType = it.businessType
            }
        }
        // This set is used to ignore any success uuids the server reports that were not requested.
        val requestedUuids = request.items.mapTo(HashSet()) { it.uuid }
        val cacheScope = cacheStore.currentScope()
        QNTrace.i("minutes", "BatchDelete", "start count=${request.items.size}")
        gateway.batchDeleteTaskV2(request, object : QNCallback<BatchDeleteMinutesResponse> {
            override fun onException(error: QNError) {
                QNTrace.w("minutes", "BatchDelete", "failed code=${error.code}")
                callback.onException(error)
            }

            override fun onSuccess(value: BatchDeleteMinutesResponse) {
                val succeeded =
                    value.deleteSuccessItems.orEmpty().mapNotNull { it.uuid }.filterTo(linkedSetOf()) {
                        it in requestedUuids
                    }
                QNTrace.i(
                    "minutes",
                    "BatchDelete",
                    "complete requested=${request.items.size} succeeded=${succeeded.size}"
                )
                // The cache clear, the notification and the caller's callback all run on
                // cacheExecutor in that order, so the caller only sees the result after the cache
                // has been cleared.
                cacheExecutor.execute {
                    if (succeeded.isNotEmpty()) cacheStore.clear(cacheScope)
                    // The notification is sent only if the scope is unchanged since the request
                    // began, so deletions from an earlier scope are not broadcast.
                    if (cacheStore.currentScope() == cacheScope) {
                        QwenNoteMinutes.notifyMinutesDeleted(succeeded)
                    }
                    callback.onSuccess(succeeded)
                }
            }
        })
    }

    fun loadCachedPage(query: MinutesListQuery, callback: QNCallback<MinutesListPage?>) {
        val cacheScope = cacheStore.currentScope()
        // Reading and decoding run on cacheExecutor. The callback always gets onSuccess, with null
        // when there is no entry or it cannot be parsed.
        cacheExecutor.execute {
            val page = (cacheStore.read(cacheScope, query)?.let { value ->
                try {
                    when (query.tabId) {
                        MinutesListQuery.TAB_COLLECTED -> JSON.parseObject(value, QueryCollectedMinutesRspModel::class.java)
                            ?.let { it.toPage() }

                        MinutesListQuery.TAB_RECENT, MinutesListQuery.TAB_CREATED, MinutesListQuery.TAB_SHARED ->
                            JSON.parseObject(value, FetchMinutesDataListRspModel::class.java)
                                ?.toPage(isTodayTab = true)

                        else -> JSON.parseObject(value, FetchMinutesDataListRspModel::class.java)
                            ?.toPage(isTodayTab = false)
                    }
                } catch (e: JSONException) {
                    // A corrupt entry is removed so the next read does not fail on it again.
                    cacheStore.remove(cacheScope, query)
                    null
                }
            })
            callback.onSuccess(page)
        }
    }

    fun updateCachedItem(item: PortalTaskModel) {
        val uuid = item.uuid
        // A blank uuid or a serialization failure leaves the cache untouched.
        if (uuid.isNullOrBlank()) return
        val cacheScope = cacheStore.currentScope()
        val itemJson = try {
            JSON.toJSONString(item)
        } catch (e: JSONException) {
            return
        }
        cacheExecutor.execute {
            // The store gets an UpdatedItemMapper that swaps in the new item wherever its uuid
            // matches.
            cacheStore.update(cacheScope, UpdatedItemMapper(uuid, itemJson))
        }
    }

    companion object {
        private val directExecutor = Executor { it.run() }

        internal fun withCache(
            gateway: MinutesListGateway,
            cacheStore: MinutesListCacheStore,
            cacheExecutor: Executor
        ) = MinutesListRepository(gateway, cacheStore, cacheExecutor)

        /**
         * The guide-page and record-bubble flags can only be true for today tabs. A missing
         * hasMore counts as true: null gives true and false gives false.
         */
        private fun FetchMinutesDataListRspModel.toPage(isTodayTab: Boolean): MinutesListPage {
            val allowGuideJump = isTodayTab
            val allowRecordBubble = isTodayTab
            return MinutesListPage(
                items = itemList.orEmpty().map(::MinutesItem),
                nextOffset = offset.orEmpty(),
                hasMore = hasMore != false,
                needJumpToGuidePage = allowGuideJump && needJumpToGuidePage == true,
                needShowRecordMinutesBubble = allowRecordBubble && needShowRecordMinutesBubble == true
            )
        }

        /**
         * Collected pages never set the guide or bubble flags, so those are left to
         * MinutesListPage's defaults.
         */
        private fun QueryCollectedMinutesRspModel.toPage(): MinutesListPage {
            return MinutesListPage(
                items = itemList.orEmpty().map(::MinutesItem),
                nextOffset = offset.orEmpty(),
                hasMore = hasMore != false
            )
        }
    }
}
