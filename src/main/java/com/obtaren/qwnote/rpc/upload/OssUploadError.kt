/*
 * Carries an upload failure as a short machine code plus readable message.
 */
package com.obtaren.qwnote.rpc.upload

data class OssUploadError(
    val code: String,
    val message: String,
)
