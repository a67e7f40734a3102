/*
 * Upload lifecycle stored in QuabezoFileUploadTaskSnapshot, separate from QuabezoFileSyncTaskState.
 */
package com.obtaren.qwnote.quabezo

/**
 * 上传任务内部状态。
 */
enum class QuabezoFileUploadTaskState {
    PENDING,
    UPLOADING,
    SUCCEEDED,
    FAILED,
}
