/*
 * Implements the realtime minutes service with no capability: it never has a session or records,
 * both createSession overloads throw UnsupportedOperationException, and close does nothing.
 */
package com.obtaren.qwnote.paas.record

class UnsupportedRealtimeMinutesService : RealtimeMinutesService {
    override val session: RealtimeMinutesSession?
        get() = null
    override val isRecording: Boolean
        get() = false

    override fun addListener(listener: RealtimeMinutesServiceListener) {
        // The listener is told at once that no session exists and is not kept, so it gets no later
        // events.
        listener.onCurrentSessionChanged(null)
    }

    override fun createSession(request: RealtimeMinutesRequest): RealtimeMinutesSession {
        throw UnsupportedOperationException("Realtime transcription is not supported")
    }

    override fun <T : RealtimeMinutesSession> createSession(
        request: RealtimeMinutesRequest,
        factory: (RealtimeMinutesCreationContext) -> T
    ): T {
        throw UnsupportedOperationException("Realtime transcription is not supported")
    }

    override fun removeListener(listener: RealtimeMinutesServiceListener) {
    }

    override fun close() = Unit
}
