/*
 * Outcome of a finished upload; the service sets remoteFileId to the target's object name.
 */
package com.obtaren.qwnote.paas.upload

data class MinutesUploadResult(
    val remoteFileId: String,
)
