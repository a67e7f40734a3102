/*
 * Feedback to submit, where tags and remarks default to empty and sharing defaults to checked.
 */
package com.obtaren.qwnote.paas.detail.model

data class MinutesFeedbackSubmission(
    val feedback: MinutesTranscriptFeedback,
    val tags: List<MinutesFeedbackTag> = emptyList(),
    val remarks: String = "",
    val shareChecked: Boolean = true,
)
