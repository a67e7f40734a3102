package com.obtaren.qwnote.paas.mock

/**
 * Task snapshot stored by the local mock server.
 */
internal data class MockMinutesServerRecord(
    val taskId: Long,
    val taskUuid: String,
    val serverTaskId: String,
    val fileId: String,
    val sourceId: String,
    val title: String,
    val deviceId: String,
    val fid: Long,
    val durationMs: Long,
    val sizeBytes: Long,
    val createdAtMs: Long,
    val serverLocalUrl: String,
)
