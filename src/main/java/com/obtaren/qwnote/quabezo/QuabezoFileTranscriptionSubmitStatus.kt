/*
 * Tracks transcription submission for a recording, separate from sync and upload states.
 */
package com.obtaren.qwnote.quabezo

/**
 * 录音转写提交状态。
 */
enum class QuabezoFileTranscriptionSubmitStatus {
    NONE,
    SUBMITTING,
    SUBMITTED,
    SUBMIT_FAILED,
}
