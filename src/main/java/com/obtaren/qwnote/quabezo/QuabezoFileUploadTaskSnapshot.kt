package com.obtaren.qwnote.quabezo

/**
 * 文件上传任务快照。
 */
data class QuabezoFileUploadTaskSnapshot(
    val file: QuabezoFileIdentity,
    val state: QuabezoFileUploadTaskState,
    val progressPercent: Int = 0,
    val errorCode: String = "",
    val errorMessage: String = "",
)
