/*
 * One schedule entry: an Int sid plus Long startSeconds and endSeconds.
 */
package com.obtaren.qwnote.sdk.openapi

data class QNScheduleRecordingItem(
    val sid: Int,
    val startSeconds: Long,
    val endSeconds: Long,
)
