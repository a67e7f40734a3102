package com.obtaren.qwnote.quabezo

import com.obtaren.qwnote.quabezo.file.QuabezoFilePartition

/**
 * 文件同步快照信息。
 */
data class QuabezoFileSyncSnapshot(
    val fid: Long,
    val state: QuabezoFileSyncTaskState,
    val progressPercent: Int = 0,
    val speedBytesPerSec: Long = 0L,
    val localPath: String? = null,
    val errorCode: String? = null,
    val errorMessage: String? = null,
    val partition: QuabezoFilePartition = QuabezoFilePartition.DEFAULT,
)
