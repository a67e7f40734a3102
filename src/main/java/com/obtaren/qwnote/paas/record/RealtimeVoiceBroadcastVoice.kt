/*
 * Describes one broadcast voice; optional media fields default to empty strings and zero duration.
 */
package com.obtaren.qwnote.paas.record

data class RealtimeVoiceBroadcastVoice(
    val voiceId: String,
    val name: String,
    val description: String = "",
    val avatarMediaId: String = "",
    val previewMediaId: String = "",
    val previewDurationMs: Long = 0,
)
