/*
 * Holds one language's broadcast voices and its currently selected voice.
 */
package com.obtaren.qwnote.paas.record

data class RealtimeVoiceBroadcastLanguage(
    val language: String,
    val displayName: String,
    val voices: List<RealtimeVoiceBroadcastVoice>,
    val selectedVoiceId: String,
)
