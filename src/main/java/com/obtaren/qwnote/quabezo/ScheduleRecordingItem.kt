/*
 * One scheduled recording slot: sid, with start and end in seconds.
 */
package com.obtaren.qwnote.quabezo

data class ScheduleRecordingItem(
    val sid: Int,
    val startSeconds: Long,
    val endSeconds: Long,
)
