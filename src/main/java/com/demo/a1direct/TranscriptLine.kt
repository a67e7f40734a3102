/*
 * One transcript segment: speaker, text and a start and end time in milliseconds.
 */
package com.demo.a1direct

data class TranscriptLine(
    val uuid: Long,
    val speakerName: String?,
    val startTimeMs: Long,
    val endTimeMs: Long,
    val text: String,
)
