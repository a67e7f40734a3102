package com.obtaren.qwnote.quabezo

/**
 * 合并后的录音文件。
 */
data class QuabezoMergedFile(
    val fid: Long,
    val filePath: String,
    val durationMs: Long,
)
