package com.obtaren.qwnote.quabezo

import com.obtaren.qwnote.quabezo.file.QuabezoCloudMinutesFile

/**
 * 当前链路中的分页文件列表。
 */
data class QuabezoCloudMinutesFilePage(
    val files: List<QuabezoCloudMinutesFile>,
    val syncFileVersion: String = "",
    val hasMore: Boolean = false,
    val nextCursor: Long? = null,
)
