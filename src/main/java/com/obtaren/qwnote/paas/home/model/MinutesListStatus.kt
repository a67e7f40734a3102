/*
 * Lifecycle states for a minutes list entry, plus grouping flags that callers test instead of
 * matching single values.
 */
package com.obtaren.qwnote.paas.home.model

enum class MinutesListStatus {
    RECORDING,
    CREATED,
    UPLOADING,
    UPLOAD_FAILED,
    TRANSCRIBING,
    TRANSCRIPTION_FAILED,
    TRANSCRIPTION_COMPLETED,
    SUMMARY_GENERATING,
    SUMMARY_COMPLETED,
    SUMMARY_FAILED;

    val isNotGenerated: Boolean
        get() = when (this) {
            RECORDING, CREATED -> true
            else -> false
        }

    /**
     * True from transcription completion onward, whatever the summary outcome. This value gates
     * the summary lookup in minutesListStatus.
     */
    val isTranscriptionCompleted: Boolean
        get() = when (this) {
            TRANSCRIPTION_COMPLETED,
            SUMMARY_GENERATING,
            SUMMARY_COMPLETED,
            SUMMARY_FAILED -> true
            else -> false
        }

    /**
     * Treats UPLOADING as in progress, alongside TRANSCRIBING.
     */
    val isUploadingOrTranscribing: Boolean
        get() = this == UPLOADING || this == TRANSCRIBING
}
