/*
 * Immutable snapshot pairing a QNRecordingState with fid and durationMs; equality compares all
 * three.
 */
package com.obtaren.qwnote.sdk.openapi

data class QNRecordingStatus(
    val state: QNRecordingState,
    /** 录音 fid */
    val fid: String,
    /** 录音已进行时长（毫秒） */
    val durationMs: Long,
)
