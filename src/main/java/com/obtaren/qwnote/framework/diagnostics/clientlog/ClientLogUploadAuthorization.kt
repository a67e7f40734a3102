/*
 * Holds everything one log upload needs: target location, temporary credentials, expiry and log
 * id.
 */
package com.obtaren.qwnote.framework.diagnostics.clientlog

data class ClientLogUploadAuthorization(
    val endpoint: String,
    val bucket: String,
    val objectKey: String,
    val accessKeyId: String,
    val accessKeySecret: String,
    val securityToken: String,
    val expiresAtMs: Long,
    val logId: String,
)
