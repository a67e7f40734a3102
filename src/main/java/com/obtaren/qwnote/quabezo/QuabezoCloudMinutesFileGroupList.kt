package com.obtaren.qwnote.quabezo

/**
 * 云端文件夹列表。
 */
data class QuabezoCloudMinutesFileGroupList(
    val groups: List<QuabezoCloudMinutesFileGroup>,
    val totalFileCount: Int,
    val noGroupFileCount: Int,
    val recycleFileCount: Int,
)
