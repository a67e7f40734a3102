/*
 * Local audio for a task, where the file path and byte size are required and every other field has
 * a default.
 */
package com.obtaren.qwnote.paas.detail.model

data class MinutesLocalAudio(
    val taskUuid: String,
    val filePath: String,
    val sizeBytes: Long,
    val deviceId: String = "",
    val fileId: String = "",
    val fid: Long = 0,
    val accountType: Int = -1,
    val accountId: String = "",
    val isEncrypted: Boolean = false,
)
