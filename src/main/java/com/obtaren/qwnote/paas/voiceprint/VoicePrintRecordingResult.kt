/*
 * Data class carrying a voiceprint ID, interval and count limit.
 */
package com.obtaren.qwnote.paas.voiceprint

data class VoicePrintRecordingResult(
    /** 声纹识别 ID */
    val voicePrintId: String,
    /** 录音间隔 */
    val interval: Int,
    /** 录音次数上限 */
    val maxCount: Int
)
