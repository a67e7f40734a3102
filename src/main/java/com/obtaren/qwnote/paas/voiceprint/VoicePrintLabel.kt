/*
 * Describes a voice-print label; the labeled user ID may be null.
 */
package com.obtaren.qwnote.paas.voiceprint

data class VoicePrintLabel(
    val recordId: Long,
    val labeledUid: Long?,
    val labeledNick: String,
    val isCustom: Boolean,
    val refMinutesCnt: Long = 0L,
)
