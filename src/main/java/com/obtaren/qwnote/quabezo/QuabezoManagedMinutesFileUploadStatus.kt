/*
 * Upload states for a managed minutes file, which defaults to PENDING.
 */
package com.obtaren.qwnote.quabezo

/**
 * 录音文件的上传状态。
 */
enum class QuabezoManagedMinutesFileUploadStatus {
    PENDING,
    UPLOADING,
    COMPLETED,
    FAILED,
}
