/*
 * Declares how callers start, replace and observe the single realtime minutes session, and how
 * they register listeners for changes to the current and running session. The generic overloads
 * let callers build their own session type. They do this through a factory that receives the
 * generated creation context. When an implementation does not override it, replaceSession returns
 * null.
 */
package com.obtaren.qwnote.paas.record

/**
 * 实时智能会议控制服务。
 *
 * 该服务持有唯一的当前会议实例。
 */
interface RealtimeMinutesService {
    val session: RealtimeMinutesSession?
    val isRecording: Boolean

    fun addListener(listener: RealtimeMinutesServiceListener)
    fun removeListener(listener: RealtimeMinutesServiceListener)

    fun createSession(request: RealtimeMinutesRequest): RealtimeMinutesSession?

    fun <T : RealtimeMinutesSession> createSession(
        request: RealtimeMinutesRequest,
        factory: (RealtimeMinutesCreationContext) -> T,
    ): T?

    fun <T : RealtimeMinutesSession> replaceSession(
        current: RealtimeMinutesSession,
        request: RealtimeMinutesRequest,
        factory: (RealtimeMinutesCreationContext) -> T,
    ): T? = null

    fun close()
}
