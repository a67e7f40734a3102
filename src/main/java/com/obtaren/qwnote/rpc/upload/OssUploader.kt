/*
 * Defines the upload contract: a local file path and a target go in, progress reports as integers,
 * and completion receives null on success or an error. The factory picks the implementation from
 * the runtime build artifact.
 */
package com.obtaren.qwnote.rpc.upload

import android.content.Context
import com.obtaren.qwnote.base.api.QNRuntime

interface OssUploader {
    fun upload(
        filePath: String,
        target: OssUploadTarget,
        progress: (Int) -> Unit,
        completion: (OssUploadError?) -> Unit,
    )

    /**
     * Does nothing by default; implementations that own threads override it to release them.
     */
    fun close() {}

    companion object {
        fun create(context: Context): OssUploader {
            // App builds use AliyunOssUploader with the application context, and the SDK build
            // uses S3Uploader.
            return when (QNRuntime.artifact) {
                QNRuntime.Artifact.QWEN_NOTE_APP,
                QNRuntime.Artifact.QWEN_WORK_APP
                -> AliyunOssUploader(context.applicationContext)
                QNRuntime.Artifact.QWEN_NOTE_SDK -> S3Uploader()
            }
        }
    }
}
