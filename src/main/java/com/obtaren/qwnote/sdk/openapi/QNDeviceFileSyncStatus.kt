/*
 * Lists the sync states of a device recording file, including failure.
 */
package com.obtaren.qwnote.sdk.openapi

/**
 * 设备录音文件的同步状态。
 */
enum class QNDeviceFileSyncStatus {
    NOT_SYNCED,
    SYNCING,
    SYNCED,
    SYNC_FAILED,
}
