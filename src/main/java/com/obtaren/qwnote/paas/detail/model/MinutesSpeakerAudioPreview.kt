/*
 * Carries an audio URL for previewing a speaker, bounded by start and end times in milliseconds.
 */
package com.obtaren.qwnote.paas.detail.model

data class MinutesSpeakerAudioPreview(
    val url: String,
    val startTimeMs: Long,
    val endTimeMs: Long,
)
