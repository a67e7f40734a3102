package com.obtaren.qwnote.quabezo

import com.obtaren.qwnote.quabezo.file.QuabezoFileUploadStorage

/**
 * Quabezo 上传请求模型。
 *
 * @param deviceId          设备 ID
 * @param fid               文件 ID
 * @param storage           文件存储信息
 * @param fileId            文件 ID（字符串形式）
 * @param accountType       账号类型（默认 -1）
 * @param accountId         账号 ID
 */
data class QuabezoUploadRequest(
    val deviceId: String,
    val fid: Long,
    val storage: QuabezoFileUploadStorage,
    val fileId: String = "",
    val accountType: Int = -1,
    val accountId: String = ""
)
