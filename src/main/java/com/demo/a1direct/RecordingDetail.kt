package com.demo.a1direct

/**
 * 录音详情 + 转写结果聚合。
 */
data class RecordingDetail(
    val item: RecordingItem,
    val transcript: List<TranscriptLine>,
    val summaryMd: String,
)
