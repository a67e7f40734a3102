/*
 * Immutable value pairing a transcript feedback selection with its list of feedback tags.
 */
package com.obtaren.qwnote.paas.detail.model

data class MinutesFeedbackState(
    val selection: MinutesTranscriptFeedback,
    val tags: List<MinutesFeedbackTag>,
)
