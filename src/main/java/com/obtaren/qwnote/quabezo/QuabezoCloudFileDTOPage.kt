/*
 * One page of FileDTO items; unless set, hasMore is false and nextCursor is null.
 */
package com.obtaren.qwnote.quabezo

import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.FileDTO

data class QuabezoCloudFileDTOPage(
    val files: List<FileDTO>,
    val syncFileVersion: String = "",
    val hasMore: Boolean = false,
    val nextCursor: Long? = null
)
