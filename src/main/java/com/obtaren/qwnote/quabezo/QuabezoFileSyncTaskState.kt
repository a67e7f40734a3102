/*
 * Per-file state in QuabezoFileSyncSnapshot; only SYNCING marks the active task.
 */
package com.obtaren.qwnote.quabezo

/**
 * 同步任务内部状态。
 */
enum class QuabezoFileSyncTaskState {
    PENDING,
    SYNCING,
    SUCCEEDED,
    FAILED,
    CANCELLED,
}
