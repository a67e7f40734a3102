/*
 * Holds the bucket, object name and upload target for one upload task, with expiration defaulting
 * to Long.MAX_VALUE.
 */
package com.obtaren.qwnote.quabezo.file

import com.obtaren.qwnote.rpc.upload.OssUploadTarget

data class QuabezoOssUploadAuthorization(
    val taskId: String,
    val bucketName: String,
    val objectName: String,
    val target: OssUploadTarget,
    val expirationEpochSeconds: Long = Long.MAX_VALUE,
)
