/*
 * Starts realtime minutes sessions for a Quabezo device and exposes the current one. Both create
 * paths build their default request from the session's device id, and results arrive through
 * callbacks.
 */
package com.obtaren.qwnote.quabezo.realtime

import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.quabezo.QuabezoSession
import com.obtaren.qwnote.paas.record.RealtimeMinutesRequest
import com.obtaren.qwnote.paas.record.RealtimeMinutesSession

/**
 * Shared error key for a disconnected device, kept as one constant so both sides match the same
 * value.
 */
const val QUABEZO_REALTIME_ERROR_DEVICE_DISCONNECTED = "quabezo_realtime_disconnected"

interface QuabezoRealtimeMinutesService {
    /**
     * Nullable, so callers must check it before use.
     */
    val session: RealtimeMinutesSession?

    fun create(
        quabezoSession: QuabezoSession,
        request: RealtimeMinutesRequest = RealtimeMinutesRequest(deviceId = quabezoSession.deviceId),
        callback: QNCallback<RealtimeMinutesSession>
    )

    /**
     * Separate entry point with the same callback contract as create; its default request also
     * uses quabezoSession.deviceId.
     */
    fun createFor4GBoundDevice(
        quabezoSession: QuabezoSession,
        request: RealtimeMinutesRequest = RealtimeMinutesRequest(deviceId = quabezoSession.deviceId),
        callback: QNCallback<RealtimeMinutesSession>
    )

    /**
     * Empty default body, so implementations with nothing to free need not override it.
     */
    fun release() {}
}
