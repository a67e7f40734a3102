package com.demo.a1direct

/** 单条录音摘要信息。 */
data class RecordingItem(
    val taskUuid: String,
    val title: String,
    val status: Int,
    val statusText: String,
    val durationMs: Long,
    val gmtCreate: Long,
    val sn: String?,
    val hasAudio: Boolean,
    val audioUrl: String?,
)
