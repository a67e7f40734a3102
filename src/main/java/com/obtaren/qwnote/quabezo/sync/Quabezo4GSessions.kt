/*
 * Keeps the set of attached sessions so sync handlers can reach a session by device id. A session
 * must be attached before pushes can reach it, and detaching stops that.
 */
package com.obtaren.qwnote.quabezo.sync

import com.obtaren.qwnote.quabezo.QuabezoIds
import com.obtaren.qwnote.quabezo.QuabezoSessionImpl
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import java.util.concurrent.CopyOnWriteArraySet

/**
 * 同步推送处理与 [QuabezoSessionImpl] 之间的注册表：会话 attach / detach，
 * 推送处理按 deviceId 取出对应会话。
 */
object Quabezo4GSessions {

    fun attach(session: QuabezoSessionImpl) {
        // add returns false for a session already present, so duplicates are neither stored nor
        // logged. detach likewise logs only a real removal.
        if (sessions.add(session)) {
            QuabezoTraceUtils.i(TAG, "[attach] deviceId=${session.deviceId}")
        }
    }

    fun detach(session: QuabezoSessionImpl) {
        if (sessions.remove(session)) {
            QuabezoTraceUtils.i(TAG, "[detach] deviceId=${session.deviceId}")
        }
    }

    /**
     * Returns the first session whose deviceId matches, or null. Iteration reads a snapshot, so an
     * attach or detach during the search is not seen.
     */
    fun sessionOf(deviceId: String): QuabezoSessionImpl? =
        sessions.find { QuabezoIds.matches(it.deviceId, deviceId) }

    private val sessions = CopyOnWriteArraySet<QuabezoSessionImpl>()
    private const val TAG = "Dinger4GSessions"
}
