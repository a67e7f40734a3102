/*
 * Builds a Quabezo4GBoundRealtimeMinutesSession from a creation context. The session id and request
 * come from the context, the backend and gateways come from the service, and the descriptor and
 * session are fixed at construction.
 */
package app.quabezo

import com.obtaren.qwnote.quabezo.QuabezoSession
import com.obtaren.qwnote.quabezo.realtime.Quabezo4GBoundRealtimeMinutesSession
import com.obtaren.qwnote.quabezo.realtime.QuabezoRealtimeMinutesServiceImpl
import com.obtaren.qwnote.quabezo.realtime.RpcQuabezoRealtimeLanguageGateway
import com.obtaren.qwnote.paas.record.RealtimeMinutesCreationContext
import com.obtaren.qwnote.paas.record.RtcTranslateTaskDescriptor

internal class RealtimeSessionFactory(
    private val service: QuabezoRealtimeMinutesServiceImpl,
    private val descriptor: RtcTranslateTaskDescriptor,
    private val session: QuabezoSession
) : Function1<RealtimeMinutesCreationContext, Quabezo4GBoundRealtimeMinutesSession> {
    /**
     * A new RpcQuabezoRealtimeLanguageGateway is created on each call, but only when the service
     * has no language gateway of its own.
     */
    override fun invoke(context: RealtimeMinutesCreationContext): Quabezo4GBoundRealtimeMinutesSession =
        Quabezo4GBoundRealtimeMinutesSession(
            sessionId = context.sessionId,
            request = context.request,
            backend = service.backend,
            rtcTranslateTask = descriptor,
            quabezoSession = session,
            taskGateway = service.taskGateway,
            languageGateway = service.injectedLanguageGateway ?: RpcQuabezoRealtimeLanguageGateway()
        )
}
