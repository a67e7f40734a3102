package com.obtaren.qwnote.quabezo

/**
 * 文件同步服务器任务。
 */
data class QuabezoFileSyncServerTask(
    val syncUuid: String,
    val taskId: String,
)
