/*
 * Turns the requested target language codes and the available interpreter languages into voice
 * broadcast options and reports them through the callback. Each code is matched to a language, its
 * usable voices are collected, and the session chooses the selected voice. The callback gets
 * success only when every requested code yields an option, otherwise one failure.
 */
package com.obtaren.qwnote.paas.record

import com.alibaba.android.mozisdk.mozi.idl.models.aiinterpreter.AiInterpreterLanguage

internal class VoiceBroadcastLanguageMapper(
    private val callback: RealtimeVoiceBroadcastOptionsCallback,
    private val receiver: MoziRealtimeMinutesBackend.MoziBackendSession
) : (List<String>, List<AiInterpreterLanguage>) -> Unit {
    override fun invoke(
        targetLanguages: List<String>,
        languages: List<AiInterpreterLanguage>
    ) {
        val options = targetLanguages.mapNotNull { languageCode ->
            val language = languages.firstOrNull { it.lang == languageCode } ?: return@mapNotNull null
            // Voices with a null or blank voiceId are skipped, and a negative or missing duration
            // becomes 0.
            val voices = language.supportVoices.orEmpty().mapNotNull { voice ->
                val voiceId = voice.voiceId?.takeIf(String::isNotBlank) ?: return@mapNotNull null
                RealtimeVoiceBroadcastVoice(
                    voiceId = voiceId,
                    name = voice.name.orEmpty(),
                    description = voice.desc.orEmpty(),
                    avatarMediaId = voice.avatarMediaId.orEmpty(),
                    previewMediaId = voice.audioMediaId.orEmpty(),
                    previewDurationMs = voice.audioDuration?.coerceAtLeast(0L) ?: 0L
                )
            }
            // A language with no voice chosen by the session is dropped like an unknown code.
            val selectedVoiceId = receiver.selectVoiceIdFor(languageCode, language)
                ?: return@mapNotNull null
            RealtimeVoiceBroadcastLanguage(
                language = languageCode,
                displayName = language.displayName?.takeIf(String::isNotBlank)
                    ?: language.nativeLangName?.takeIf(String::isNotBlank)
                    ?: languageCode,
                voices = voices,
                selectedVoiceId = selectedVoiceId
            )
        }
        // Any dropped code fails the whole request: for the targets en and fr with only en usable,
        // one option is built for two codes, so onFailure is called.
        if (options.size != targetLanguages.size) {
            callback.onFailure(
                code = "realtime_voice_broadcast_unsupported_language",
                message = "voice broadcast language is not supported"
            )
            return
        }
        callback.onSuccess(options)
    }
}
