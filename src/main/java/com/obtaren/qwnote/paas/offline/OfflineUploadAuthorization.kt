/*
 * Pairs a fileId with an OssUploadTarget as one internal value.
 */
package com.obtaren.qwnote.paas.offline

import com.obtaren.qwnote.rpc.upload.OssUploadTarget

data class OfflineUploadAuthorization(
    val fileId: String,
    val target: OssUploadTarget
)
