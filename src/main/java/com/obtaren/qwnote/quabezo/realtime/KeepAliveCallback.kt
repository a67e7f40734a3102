/*
 * Keeps the session's keep-alive loop going: each response, successful or failed, either stops the
 * loop once the session has ended or schedules the next tick after keepAlivePeriodMs.
 */
package com.obtaren.qwnote.quabezo.realtime

import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import com.obtaren.qwnote.paas.record.RealtimeMinutesState

/**
 * 会话保活回调
 *
 * 在收到保活响应后决定是否继续下一轮保活。
 */
internal class KeepAliveCallback(
    private val session: Quabezo4GBoundRealtimeMinutesSession,
) : QNCallback<Unit> {
    override fun onSuccess(value: Unit) {
        // A loop already stopped elsewhere is not restarted by a late response.
        if (!session.keepAliveRunning) return
        if (session.state == RealtimeMinutesState.ENDED) {
            session.stopKeepAlive()
            return
        }
        session.scheduleKeepAlive(session.keepAliveIntervalMs)
    }

    override fun onException(error: QNError) {
        QuabezoTraceUtils.i(
            "Dinger4GBoundSession",
            "[4GBoundSession][4G][keepAlive] fail code=${error.code} msg=${error.reason}",
        )
        // Failures are only logged; they never end the loop by themselves.
        if (!session.keepAliveRunning) return
        if (session.state == RealtimeMinutesState.ENDED) {
            session.stopKeepAlive()
            return
        }
        session.scheduleKeepAlive(session.keepAliveIntervalMs)
    }
}
