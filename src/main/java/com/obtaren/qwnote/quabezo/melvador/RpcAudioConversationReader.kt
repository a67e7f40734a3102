/*
 * Loads pages of the audio conversation list through the RPC service, keeps only the first page
 * (no cursor) in the cache as JSON, and fetches the text of a single conversation for copying.
 * Every path captures the cache scope before doing any work. It then drops its result without
 * calling back if the reader has closed or the scope has changed in the meantime, so callers may
 * get no callback at all. Cache writes run on the executor under the same lock as invalidate. A
 * generation counter keeps a response from a request that started before an invalidation out of
 * the cache.
 */
package com.obtaren.qwnote.quabezo.melvador

import app.account.util.ErrorReporter
import com.alibaba.android.dingtalkbase.rpc.RpcRequestHandler
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONException
import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.quabezo.melvador.idl.GetMissionDetailReqModel
import com.obtaren.qwnote.quabezo.melvador.idl.GetMissionDetailRspModel
import com.obtaren.qwnote.quabezo.melvador.rpc.model.GetMissionListRspModel
import com.obtaren.qwnote.quabezo.melvador.rpc.service.QuabezoAiAssistantI
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicInteger

internal class RpcAudioConversationReader(
    private val service: QuabezoAiAssistantI,
    private val cache: MelvaDorListCacheStore,
    private val executor: Executor,
    private val isClosed: () -> Boolean
) {
    // Bumped on invalidate so responses of older requests are not written to the cache.
    private val generation = AtomicInteger()
    /**
     * Makes invalidate's bump-and-clear and a pending write's check-and-write mutually exclusive,
     * so a write that passed the generation check cannot land after the cache was cleared.
     */
    private val lock = Any()

    /**
     * Only cache writes are cancelled by this; requests already in flight still deliver their
     * pages to their callers.
     */
    fun invalidate() {
        synchronized(lock) {
            generation.incrementAndGet()
            cache.invalidateConversations(cache.currentScope())
        }
    }

    /**
     * Only a first-page query (cursor null) can hit the cache; any later page yields null without
     * touching the store.
     */
    fun readCache(
        query: AudioConversationQuery,
        callback: QNCallback<AudioConversationPage?>
    ) {
        // Captured on the caller's thread before the hop, so that a scope switch during the read
        // can be detected afterwards.
        val scope = cache.currentScope()
        executor.execute {
            val page = (if (query.cursor == null) cache.readConversation(scope, query.cacheKey) else null)
                ?.let { raw ->
                    try {
                        JSON.parseObject(raw, GetMissionListRspModel::class.java)
                    } catch (error: JSONException) {
                        null
                    }
                }
                ?.let(::toPage)
            // The callback runs on the executor thread and is skipped entirely if the reader
            // closed or the scope changed.
            if (!isClosed() && scope == cache.currentScope()) callback.onSuccess(page)
        }
    }

    fun load(
        query: AudioConversationQuery,
        callback: QNCallback<AudioConversationPage>
    ) {
        // Scope and generation are taken before the request so that the response can be compared
        // against the state at call time.
        val scope = cache.currentScope()
        val requestGeneration = generation.get()
        if (isClosed()) {
            callback.onException(
                QNError("service_closed", "audio memo service is closed")
            )
            return
        }
        service.getMissionList(
            query.toRequest(),
            object : RpcRequestHandler<GetMissionListRspModel>() {
                override fun onLoadSuccess(result: GetMissionListRspModel?) {
                    // A stale response is dropped silently and neither callback method is called.
                    if (isClosed() || scope != cache.currentScope()) return
                    if (result == null) {
                        callback.onException(
                            QNError(
                                "empty_response",
                                "conversation list response is empty"
                            )
                        )
                        return
                    }
                    val page = toPage(result)
                    // Rejects a page that claims more data but would send the caller back to the
                    // same place. For example, a request with cursor "abc" answered with hasMore
                    // true and cursor "abc" fails. When hasMore is false the cursor is not
                    // checked.
                    if (
                        page.hasMore &&
                        (
                            page.cursor.isNullOrBlank() ||
                                page.cursor == query.cursor
                            )
                    ) {
                        callback.onException(
                            QNError(
                                "invalid_cursor",
                                "conversation cursor did not advance"
                            )
                        )
                        return
                    }
                    // Only the first page is cached. For example, if generation was 3 when the
                    // request started and invalidate moved it to 4, the write is skipped but the
                    // page is still delivered.
                    if (query.cursor == null) {
                        executor.execute {
                            synchronized(lock) {
                                if (
                                    !isClosed() &&
                                    scope == cache.currentScope() &&
                                    requestGeneration == generation.get()
                                ) {
                                    cache.writeConversation(
                                        scope,
                                        query.cacheKey,
                                        JSON.toJSONString(result)
                                    )
                                }
                            }
                        }
                    }
                    // Delivered right away on the RPC callback thread, without waiting for the
                    // queued cache write.
                    callback.onSuccess(page)
                }

                override fun onException(
                    code: String,
                    reason: String,
                    throwable: Throwable?
                ) {
                    // Failures reach the caller through ErrorReporter, and only while the request
                    // is still current.
                    if (!isClosed() && scope == cache.currentScope()) {
                        ErrorReporter.reportError(
                            code,
                            reason,
                            reason,
                            callback
                        )
                    }
                }
            }
        )
    }

    /**
     * Memo items return their stored content with no network call. Other types fetch a simplified
     * mission detail and extract its text.
     */
    fun copyText(
        item: MelvaDorItem,
        callback: QNCallback<String>
    ) {
        if (isClosed()) {
            callback.onException(QNError("service_closed", "audio memo service is closed"))
            return
        }
        if (item.conversationType == AudioConversationType.MEMO) {
            callback.onSuccess(item.content)
            return
        }
        val scope = cache.currentScope()
        val request = GetMissionDetailReqModel().apply {
            missionId = item.melvaDorId
            // A missing or non-positive creation time is sent as null rather than as 0.
            createTime = item.createdAtMs?.takeIf { it > 0L }
            simplified = true
        }
        service.getMissionDetail(
            request,
            object : RpcRequestHandler<GetMissionDetailRspModel>() {
                override fun onLoadSuccess(result: GetMissionDetailRspModel?) {
                    if (isClosed() || scope != cache.currentScope()) return
                    val missionInfo = result?.missionInfo
                    // A response for a different mission is treated the same as a missing one.
                    if (missionInfo == null || missionInfo.missionId != item.melvaDorId) {
                        callback.onException(
                            QNError("missing_conversation", "conversation is unavailable")
                        )
                        return
                    }
                    val text = AudioConversationParser.copyText(missionInfo)
                    // Whitespace-only text counts as no text and is reported as an error.
                    if (text.isBlank()) {
                        callback.onException(
                            QNError("empty_conversation", "conversation has no text")
                        )
                    } else {
                        callback.onSuccess(text)
                    }
                }

                override fun onException(
                    code: String,
                    reason: String,
                    throwable: Throwable?
                ) {
                    if (!isClosed() && scope == cache.currentScope()) {
                        ErrorReporter.reportError(code, reason, reason, callback)
                    }
                }
            }
        )
    }

    /**
     * A null mission list becomes an empty page, and entries the parser maps to null are dropped.
     * A null hasMore counts as false.
     */
    private fun toPage(result: GetMissionListRspModel): AudioConversationPage {
        val items = (result.missionList ?: emptyList()).mapNotNull(AudioConversationParser::item)
        return AudioConversationPage(items, result.cursor, result.hasMore == true)
    }
}
