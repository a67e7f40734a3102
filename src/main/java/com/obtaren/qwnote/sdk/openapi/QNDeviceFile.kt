package com.obtaren.qwnote.sdk.openapi

/**
 * 录音文件元数据。
 *
 * @param fid 录音文件 ID。
 * @param createdAtMs 创建时间（毫秒），可能为 null。
 * @param durationMs 录音时长（毫秒）。
 * @param sizeBytes 文件大小（字节），可能为 null。
 * @param recordType 录音模式。参见 `QNRecordType`。
 */
data class QNDeviceFile(
    val fid: String,
    val createdAtMs: Long?,
    val durationMs: Long,
    val sizeBytes: Long?,
    val recordType: QNRecordType,
)
