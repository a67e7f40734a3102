package com.obtaren.qwnote.paas.record

import com.alibaba.android.mozisdk.conf.IConfSession
import com.alibaba.android.mozisdk.conf.service.aiinterpreter.AiInterpreterService
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.paas.record.MoziRealtimeMinutesBackend.MoziBackendSession

/**
 * A translation output of the current generation failed after voice broadcast was on: broadcast is
 * turned off and the listener hears that it stopped.
 */
internal class VoiceBroadcastFailureReport(
    private val session: MoziBackendSession,
    private val generation: Int,
    private val confSession: IConfSession,
    private val service: AiInterpreterService,
    private val errorCode: Int,
) : () -> Unit {
    override fun invoke() {
        if (!session.isVoiceGenerationActive(generation)) return
        session.disableVoiceBroadcastFor(confSession, service)
        session.clearVoiceBroadcastIfGeneration(generation)
        session.listener.onVoiceBroadcastStopped(
            QNError("realtime_voice_broadcast_output", "translation audio output failed track=$errorCode")
        )
    }
}
