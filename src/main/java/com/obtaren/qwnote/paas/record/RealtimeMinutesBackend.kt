/*
 * Factory that opens a backend session for one request and reports its events to the given
 * listener.
 */
package com.obtaren.qwnote.paas.record

interface RealtimeMinutesBackend {
    fun createSession(
        sessionId: String,
        request: RealtimeMinutesRequest,
        listener: RealtimeMinutesBackendListener
    ): RealtimeMinutesBackendSession
}
