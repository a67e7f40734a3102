/*
 * Holds a session mark at a relative millisecond offset; the remaining fields default to empty or
 * zero.
 */
package com.obtaren.qwnote.paas.record

data class RealtimeMinutesMark(
    val noteId: String,
    val relativeTimeMs: Long,
    val content: String = "",
    val state: Int = 0,
    val noteType: Int = 0,
    val fid: Long = 0L,
    val deviceId: String = "",
)
