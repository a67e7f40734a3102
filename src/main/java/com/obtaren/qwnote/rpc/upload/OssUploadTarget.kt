/*
 * Holds one upload's destination, temporary credentials, their expiry in epoch milliseconds, and
 * an optional signing region.
 */
package com.obtaren.qwnote.rpc.upload

data class OssUploadTarget(
    val endpoint: String,
    val bucket: String,
    val objectName: String,
    val accessKeyId: String,
    val accessKeySecret: String,
    val securityToken: String,
    val expiresAtMs: Long,
    val region: String? = null,
)
