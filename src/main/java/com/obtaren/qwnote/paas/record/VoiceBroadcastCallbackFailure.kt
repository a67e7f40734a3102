package com.obtaren.qwnote.paas.record

import com.alibaba.android.mozisdk.conf.IConfSession
import com.alibaba.android.mozisdk.conf.service.aiinterpreter.AiInterpreterService
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.paas.record.MoziRealtimeMinutesBackend.MoziBackendSession
import kotlin.jvm.internal.Ref

/**
 * The external output of the current generation failed: broadcast is turned off, and the failure
 * goes to the caller's callback while enabling is still pending, or to the listener once it
 * finished.
 */
internal class VoiceBroadcastCallbackFailure(
    private val session: MoziBackendSession,
    private val generation: Int,
    private val confSession: IConfSession,
    private val service: AiInterpreterService,
    private val errorCode: Int,
    private val finished: Ref.BooleanRef,
    private val callback: RealtimeMinutesSettingCallback,
) : () -> Unit {
    override fun invoke() {
        if (!session.isVoiceGenerationActive(generation)) return
        session.disableVoiceBroadcastFor(confSession, service)
        session.clearVoiceBroadcastIfGeneration(generation)
        val error = QNError("realtime_voice_broadcast_output", "external audio output failed code=$errorCode")
        if (finished.element) session.listener.onVoiceBroadcastStopped(error) else callback.onFailure(error)
    }
}
