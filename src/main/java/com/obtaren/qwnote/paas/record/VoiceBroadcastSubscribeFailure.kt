/*
 * Runs on the main thread after the interpreting subscription fails, undoing the voice-broadcast
 * setup and reporting an error to the caller. A generation that is no longer active makes it
 * return without touching any state, so the failure of a superseded request cannot tear down a
 * newer one.
 */
package com.obtaren.qwnote.paas.record

import com.alibaba.android.mozisdk.conf.IConfSession
import com.alibaba.android.mozisdk.conf.service.aiinterpreter.AiInterpreterService
import com.alibaba.android.mozisdk.utils.DDFailure
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.paas.record.MoziRealtimeMinutesBackend.MoziBackendSession

internal class VoiceBroadcastSubscribeFailure(
    private val session: MoziBackendSession,
    private val generation: Int,
    private val confSession: IConfSession,
    private val service: AiInterpreterService,
    private val callback: RealtimeMinutesSettingCallback,
    private val failure: DDFailure?,
) : () -> Unit {
    override fun invoke() {
        if (!session.isVoiceGenerationActive(generation)) {
            return
        }
        // Teardown runs before the callback fires, so the caller sees the failure only after
        // broadcast is disabled and this generation's state is cleared.
        session.disableVoiceBroadcastFor(confSession, service)
        session.clearVoiceBroadcastIfGeneration(generation)
        // Blank SDK error codes and messages fall back to local defaults.
        callback.onFailure(
            QNError(
                failure?.errCode?.takeIf(String::isNotBlank)
                    ?: "realtime_voice_broadcast_subscribe_failed",
                failure?.errMsg?.takeIf(String::isNotBlank)
                    ?: "voice broadcast subscribe failed",
            )
        )
    }
}
