/*
 * Finishes a mark merge: a merged mark is cached on the session before the caller's callback
 * succeeds, and errors pass through as code and reason.
 */
package com.obtaren.qwnote.quabezo.realtime

import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.paas.record.RealtimeMinutesMark
import com.obtaren.qwnote.paas.record.RealtimeMinutesMarkCallback

/**
 * 标记合并回调
 *
 * 在标记合并成功后缓存笔记并通知调用方。
 */
internal class MergingCallback(
    private val session: RealtimeMinutesSessionNotes,
    private val callback: RealtimeMinutesMarkCallback,
) : QNCallback<RealtimeMinutesMark> {
    override fun onSuccess(value: RealtimeMinutesMark) {
        // Caching first means the note is already on the session when the caller reacts.
        session.cacheNoteInternal(value)
        callback.onSuccess(value)
    }

    override fun onException(error: QNError) = callback.onFailure(error.code, error.reason)
}
