/*
 * Exposes the session's note-push handling as a function, forwarding each received mark unchanged
 * to handleNotePush.
 */
package com.obtaren.qwnote.quabezo.realtime

import com.obtaren.qwnote.paas.record.RealtimeMinutesMark

/**
 * 笔记推送处理器
 *
 * 收到笔记推送时交由会话处理。
 */
internal class NotePushHandler(
    private val session: Quabezo4GBoundRealtimeMinutesSession,
) : (RealtimeMinutesMark) -> Unit {
    override fun invoke(mark: RealtimeMinutesMark) = session.handleNotePush(mark)
}
