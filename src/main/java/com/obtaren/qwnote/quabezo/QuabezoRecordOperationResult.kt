package com.obtaren.qwnote.quabezo

/**
 * 录音操作结果。
 */
data class QuabezoRecordOperationResult(
    val fid: String,
)
