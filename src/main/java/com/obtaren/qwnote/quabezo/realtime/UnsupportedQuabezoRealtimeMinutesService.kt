/*
 * Stands in for the realtime minutes service where realtime transcription cannot run. It never
 * exposes a session, and every create call fails through the callback with error 1010. The
 * 4G-bound variant delegates to create, so both entry points report the same error.
 */
package com.obtaren.qwnote.quabezo.realtime

import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.quabezo.QuabezoErrors
import com.obtaren.qwnote.quabezo.QuabezoSession
import com.obtaren.qwnote.paas.record.RealtimeMinutesRequest
import com.obtaren.qwnote.paas.record.RealtimeMinutesSession

internal class UnsupportedQuabezoRealtimeMinutesService : QuabezoRealtimeMinutesService {
    override val session: RealtimeMinutesSession?
        get() = null

    override fun create(
        quabezoSession: QuabezoSession,
        request: RealtimeMinutesRequest,
        callback: QNCallback<RealtimeMinutesSession>
    ) {
        // The error is delivered on the caller's thread before create returns, and onSuccess is
        // never called.
        callback.onException(
            QNError(
                QuabezoErrors.ERROR_REALTIME_TRANSCRIPTION_UNSUPPORTED,
                "Realtime transcription is not supported"
            )
        )
    }

    override fun createFor4GBoundDevice(
        quabezoSession: QuabezoSession,
        request: RealtimeMinutesRequest,
        callback: QNCallback<RealtimeMinutesSession>
    ) {
        create(quabezoSession, request, callback)
    }
}
