/*
 * Declares the service contract for audio memos. Default bodies cover optional operations, so an
 * implementation needs only the abstract members. List loading falls back in steps: the filtered
 * overload calls the paged one, which calls the plain one. loadConversations turns that plain list
 * into a single conversation page. create returns the default implementation.
 */
package com.obtaren.qwnote.quabezo.melvador

import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.quabezo.Quabezo

/**
 * 行为：MelvaDor 功能的服务接口；未支持的操作通过默认实现回调失败。
 */
interface MelvaDorService {
    fun addSessionListener(listener: MelvaDorSessionListener)

    fun removeSessionListener(listener: MelvaDorSessionListener)

    fun getCurrentSession(): MelvaDorSession?

    fun setResultDispatcher(dispatcher: QuabezoMelvaDorResultDispatcher?)

    /**
     * The default does nothing.
     */
    fun recoverCreateMelvaDor() {
    }

    fun createRealtimeMelvaDor(
        request: RealtimeMelvaDorCreateRequest,
        callback: MelvaDorCreateCallback
    )

    fun createOfflineMelvaDor(
        request: OfflineMelvaDorCreateRequest,
        callback: MelvaDorCreateCallback
    )

    fun loadAudioMemos(callback: MelvaDorListCallback)

    /**
     * The default ignores pageSize and loads the whole list.
     */
    fun loadAudioMemos(pageSize: Int, callback: MelvaDorListCallback) {
        loadAudioMemos(callback)
    }

    /**
     * The default drops excludeEmptyItems, so an implementation that overrides only the paged
     * overload still receives pageSize.
     */
    fun loadAudioMemos(pageSize: Int, excludeEmptyItems: Boolean, callback: MelvaDorListCallback) {
        loadAudioMemos(pageSize, callback)
    }

    fun loadConversations(
        query: AudioConversationQuery,
        callback: QNCallback<AudioConversationPage>
    ) {
        // Filters the loaded list on the client by query.types and returns it as one final page
        // with no cursor. The page can therefore hold fewer or more items than pageSize.
        loadAudioMemos(
            pageSize = query.pageSize,
            excludeEmptyItems = query.excludeEmptyItems,
            callback = object : MelvaDorListCallback {
                override fun onSuccess(audioMemos: List<MelvaDorItem>) {
                    callback.onSuccess(
                        AudioConversationPage(
                            items = audioMemos.filter { item -> item.conversationType in query.types },
                            cursor = null,
                            hasMore = false
                        )
                    )
                }

                override fun onFailure(error: Throwable) {
                    // A null message becomes an empty string in the error.
                    callback.onException(QNError("audio_conversation_list_failed", error.message.orEmpty()))
                }
            }
        )
    }

    fun readConversationCache(
        query: AudioConversationQuery,
        callback: QNCallback<AudioConversationPage?>
    ) {
        // The default reports no cache by returning null.
        callback.onSuccess(null)
    }

    fun loadConversationText(item: MelvaDorItem, callback: QNCallback<String>) {
        // Only MEMO items return their content directly; every other type fails with an
        // unsupported error.
        if (item.conversationType == AudioConversationType.MEMO) {
            callback.onSuccess(item.content)
        } else {
            callback.onException(QNError("unsupported", "conversation detail is unsupported"))
        }
    }

    fun dispatchResult(transcript: String, audioPath: String, durationMs: Long): Boolean

    fun updateMelvaDor(
        melvaDorId: String,
        content: String,
        callback: MelvaDorUpdateCallback
    ) {
        // The default fails at once without changing anything.
        callback.onFailure("audio_memo_update_unsupported", "audio memo update is unsupported")
    }

    fun deleteAudioMemos(melvaDorIds: List<String>, callback: MelvaDorDeleteCallback) {
        callback.onFailure("audio_memo_delete_unsupported", "audio memo deletion is unsupported")
    }

    fun addChangeListener(listener: MelvaDorChangeListener)

    fun removeChangeListener(listener: MelvaDorChangeListener)

    fun close()

    companion object {
        fun create(quabezo: Quabezo, asrEngineFactory: MelvaDorAsrEngineFactory): MelvaDorService {
            return DefaultMelvaDorService(quabezo, asrEngineFactory)
        }
    }
}
