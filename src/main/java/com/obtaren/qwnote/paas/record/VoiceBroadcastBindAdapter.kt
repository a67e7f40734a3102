/*
 * Adapts an error-code failure callback into a VoiceBroadcastCallbackFailure posted to the main
 * thread. Unlike VoiceBroadcastRetryAdapter, it also passes along the caller's setting callback
 * and the shared finished flag, together with the generation, conference session and service.
 */
package com.obtaren.qwnote.paas.record

import com.alibaba.android.mozisdk.conf.IConfSession
import com.alibaba.android.mozisdk.conf.service.aiinterpreter.AiInterpreterService
import com.obtaren.qwnote.paas.record.MoziRealtimeMinutesBackend.MoziBackendSession
import kotlin.jvm.internal.Ref

internal class VoiceBroadcastBindAdapter(
    private val session: MoziBackendSession,
    private val generation: Int,
    private val confSession: IConfSession,
    private val service: AiInterpreterService,
    private val finished: Ref.BooleanRef,
    private val callback: RealtimeMinutesSettingCallback,
) : (Int) -> Unit {
    override fun invoke(errorCode: Int) {
        session.runOnMainThread(
            VoiceBroadcastCallbackFailure(
                session = session,
                generation = generation,
                confSession = confSession,
                service = service,
                errorCode = errorCode,
                finished = finished,
                callback = callback,
            )
        )
    }
}
