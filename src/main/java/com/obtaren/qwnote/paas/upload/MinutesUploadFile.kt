/*
 * Names a local file to upload; only the path is required, and the service reads only the path.
 */
package com.obtaren.qwnote.paas.upload

data class MinutesUploadFile(
    val path: String,
    val fileName: String = "",
    val contentType: String = "",
)
