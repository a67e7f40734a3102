/*
 * Scheduled recording slots, with a current value and raw string map.
 */
package com.obtaren.qwnote.quabezo

data class ScheduleRecordingInfo(
    val current: Long,
    val items: List<ScheduleRecordingItem>,
    val raw: Map<String, String>,
)
