/*
 * Validates OSS upload info before use, with checks run in order so the first missing field ends
 * the test and returns false.
 */
package com.obtaren.qwnote.rpc.upload

// An upload info is usable only when every credential and target field is present and it has a positive expiration.
private fun OssUploadInfoDTO.isValid(): Boolean {
    if (accessKeyId.isNullOrBlank()) return false
    if (accessKeySecret.isNullOrBlank()) return false
    if (securityToken.isNullOrBlank()) return false
    if (endpoint.isNullOrBlank()) return false
    if (bucket.isNullOrBlank()) return false
    if (fileName.isNullOrBlank()) return false
    // A null expiration fails here, and the check below also rejects zero and negative values.
    val expiration = expiration ?: return false
    return expiration > 0L
}
