/*
 * A factory call that builds a realtime minutes backend session bound to one RTC translate task,
 * reporting to the given listener.
 */
package com.obtaren.qwnote.paas.record

interface RtcTranslateTaskRealtimeMinutesBackend {
    fun createSession(
        sessionId: String,
        request: RealtimeMinutesRequest,
        rtcTranslateTask: RtcTranslateTaskDescriptor,
        listener: RealtimeMinutesBackendListener
    ): RealtimeMinutesBackendSession
}
