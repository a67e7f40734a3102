package com.obtaren.qwnote.quabezo

/**
 * 云端文件夹信息。
 */
data class QuabezoCloudMinutesFileGroup(
    val groupId: Long,
    val groupName: String,
    val parentGroupId: Long,
    val parentGroupPath: String,
    val keywords: List<String>,
    val fileCount: Int = 0,
    val syncKnowledgeConfig: QuabezoKnowledgeSyncConfig? = null,
)
