/*
 * Does the main-thread work of enabling voice broadcast. It resolves the requested language codes
 * to interpreter channels with voice ids, prepares an audio output, turns on audio play and
 * subscribes to interpreting. The output is an external broadcast output when the session has a
 * PCM output factory, a stereo output in dual-track mode, and none otherwise. Every failure before
 * the subscription disables broadcast, clears this generation and reports a QNError. The
 * subscription's own result continues in VoiceBroadcastSubscribeCallback, which shares the started
 * flag created here.
 */
package com.obtaren.qwnote.paas.record

import com.alibaba.android.mozisdk.conf.IConfSession
import com.alibaba.android.mozisdk.conf.service.aiinterpreter.AiInterpreterService
import com.alibaba.android.mozisdk.mozi.idl.models.aiinterpreter.AiInterpreterLanguage
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.paas.record.MoziRealtimeMinutesBackend.MoziBackendSession
import kotlin.jvm.internal.Ref

internal class VoiceBroadcastEnableTask(
    private val session: MoziBackendSession,
    private val generation: Int,
    private val languageCodes: List<String>,
    private val count: Int,
    private val confSession: IConfSession,
    private val service: AiInterpreterService,
    private val callback: RealtimeMinutesSettingCallback,
    private val config: RealtimeTranslationConfig,
    private val outputMode: AudioOutputMode,
    private val scene: String,
    private val languages: List<AiInterpreterLanguage>?,
) : () -> Unit {
    override fun invoke() {
        if (!session.isVoiceGenerationActive(generation)) {
            return
        }
        // Only the first count codes are used, and a code is dropped when the supported list has
        // no entry for it or no voice id is selected. For example, codes [en, ja, fr] with count 2
        // take [en, ja]; if ja gets no voice id, the list has one entry and the check below fails.
        val selectedLanguages = languageCodes.take(count).mapNotNull { language ->
            val match = languages?.firstOrNull { it.lang == language }
            val voiceId = match?.let { session.selectVoiceIdFor(language, it) }
            voiceId?.let { AiInterpreterService.InterpreterChannel(language, it) }
        }
        if (selectedLanguages.size != count) {
            session.disableVoiceBroadcastFor(confSession, service)
            session.clearVoiceBroadcastIfGeneration(generation)
            callback.onFailure(
                QNError(
                    "realtime_voice_broadcast_unsupported_language",
                    "voice broadcast language is not supported",
                )
            )
            return
        }
        // Bidirectional mode sends the fixed value multilingual as the source language instead of
        // the configured one.
        val sourceLanguage = if (config.mode == RealtimeTranslationMode.BIDIRECTIONAL) {
            "multilingual"
        } else {
            config.sourceLanguage
        }
        val started = Ref.BooleanRef()
        val outputFactory = session.voicePcmOutputFactory
        if (outputFactory != null) {
            // The same adapter feeds the factory's output and the broadcast output.
            val bindAdapter = VoiceBroadcastBindAdapter(
                session = session,
                generation = generation,
                confSession = confSession,
                service = service,
                finished = started,
                callback = callback,
            )
            // Stored on the session before prepare; the binder later reads session.externalOutput
            // both to bind it and to skip the audio-mode reset.
            val output = MoziExternalBroadcastOutput(
                session = confSession,
                output = outputFactory.create(bindAdapter),
                onFailure = bindAdapter,
            )
            session.externalOutput = output
            // The external output accepts exactly one language, so two selected languages fail
            // here even if prepare would succeed.
            if (selectedLanguages.size != 1 || !output.prepare()) {
                session.disableVoiceBroadcastFor(confSession, service)
                session.clearVoiceBroadcastIfGeneration(generation)
                callback.onFailure(
                    QNError("realtime_voice_broadcast_output", "external audio output is unavailable")
                )
                return
            }
        } else if (
            outputMode == AudioOutputMode.DUAL_TRACK
        ) {
            val output = MoziStereoBroadcastOutput(
                session = confSession,
                onWriteFailure = VoiceBroadcastRetryAdapter(
                    session = session,
                    generation = generation,
                    confSession = confSession,
                    service = service,
                ),
            )
            // In dual-track mode the stereo output is kept on the session for the binder, and its
            // failures go to VoiceBroadcastRetryAdapter.
            session.stereoOutput = output
            if (!output.prepare()) {
                session.disableVoiceBroadcastFor(confSession, service)
                session.clearVoiceBroadcastIfGeneration(generation)
                callback.onFailure(
                    QNError("realtime_voice_broadcast_output", "audio output initialization failed")
                )
                return
            }
        }
        // Reached when an output prepared or no output was needed. With neither a factory nor
        // dual-track mode, nothing is stored and the binder has no outputs to bind.
        confSession.enableAudioPlay(true)
        service.subscribeInterpreting(
            AiInterpreterService.InterpreterRequest(
                selectedLanguages,
                scene,
                false,
                sourceLanguage,
            ),
            VoiceBroadcastSubscribeCallback(
                session = session,
                generation = generation,
                confSession = confSession,
                service = service,
                languages = selectedLanguages,
                callback = callback,
                scene = scene,
                started = started,
            ),
        )
    }
}
