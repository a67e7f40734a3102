/*
 * Finishes enabling voice broadcast on the main thread once the interpreting subscription
 * succeeds. It binds the prepared stereo and external outputs to the chosen interpreter channels,
 * mutes on bind, and reports success. Any bind failure rolls back the same way as the other
 * failure paths: it disables broadcast, clears this generation and calls onFailure. The shared
 * started flag is set just before onSuccess, so it becomes true only when every output that is
 * present has bound.
 */
package com.obtaren.qwnote.paas.record

import android.content.Context
import android.media.AudioManager
import com.alibaba.android.mozisdk.audio.AudioManagerCompat
import com.alibaba.android.mozisdk.conf.IConfSession
import com.alibaba.android.mozisdk.conf.service.aiinterpreter.AiInterpreterService
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.paas.record.MoziRealtimeMinutesBackend.MoziBackendSession
import kotlin.jvm.internal.Ref

internal class VoiceBroadcastOutputBinder(
    private val session: MoziBackendSession,
    private val generation: Int,
    private val confSession: IConfSession,
    private val service: AiInterpreterService,
    private val languages: List<AiInterpreterService.InterpreterChannel>,
    private val callback: RealtimeMinutesSettingCallback,
    private val scene: String,
    private val started: Ref.BooleanRef,
) : () -> Unit {
    override fun invoke() {
        if (!session.isVoiceGenerationActive(generation)) {
            // For a stale generation, the service is disabled only when broadcast is no longer
            // marked enabled on the session. Otherwise the subscription is left in place for the
            // current request.
            if (!session.voiceBroadcastEnabled) {
                session.disableVoiceBroadcastFor(confSession, service)
            }
            return
        }
        if (session.externalOutput == null) {
            val audioManager = MoziRealtimeMinutesBackend.context.getSystemService(Context.AUDIO_SERVICE)
                as AudioManager
            AudioManagerCompat.setMode(audioManager, AudioManager.MODE_NORMAL)
        }
        // The external output is only bound once the stereo output has bound successfully.
        val stereoBound = session.stereoOutput?.bind(service, languages) ?: true
        val externalBound = stereoBound && (session.externalOutput?.bind(service, languages) ?: true)
        if (!stereoBound || !externalBound) {
            session.disableVoiceBroadcastFor(confSession, service)
            session.clearVoiceBroadcastIfGeneration(generation)
            callback.onFailure(
                QNError(
                    "realtime_voice_broadcast_output",
                    "translation audio stream is unavailable",
                )
            )
            return
        }
        session.muteAudioOnBind(confSession)
        MoziRealtimeMinutesBackend.trace(
            "[voiceBroadcast] enabled scene=$scene languages=${languages.map { it.lang }}"
        )
        started.element = true
        callback.onSuccess()
    }
}
