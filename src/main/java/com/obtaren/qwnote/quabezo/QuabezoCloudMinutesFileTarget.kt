package com.obtaren.qwnote.quabezo

/**
 * 账号与文件目标信息。
 */
data class QuabezoCloudMinutesFileTarget(
    val deviceId: String,
    val fid: Long,
    val fileId: String,
    val accountType: Int,
    val accountId: String,
)
