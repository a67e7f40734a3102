/*
 * Describes a realtime minutes session request: only deviceId is required. The others default to a
 * multilingual source, microphone input, no target languages, empty attributes and the default
 * audio output mode.
 */
package com.obtaren.qwnote.paas.record

data class RealtimeMinutesRequest(
    val deviceId: String,
    val accountType: Int = 0,
    val accountId: String = "",
    val title: String = "",
    val sourceLanguage: String = "multilingual",
    val targetLanguages: List<String> = emptyList(),
    val scene: String = "",
    val attributes: Map<String, String> = emptyMap(),
    val audioSource: RealtimeAudioSource = RealtimeAudioSource.MICROPHONE,
    val multiClientJoin: Boolean = false,
    val audioOutputMode: AudioOutputMode = AudioOutputMode.DEFAULT,
)
