package com.obtaren.qwnote.paas.record

/**
 * 录音结果模型
 */
data class RecordResult(
    val audioPath: String,
    val durationMs: Long,
    val source: RecordSource
)
