/*
 * Sync states of a device file: not synced, syncing, synced or failed.
 */
package com.obtaren.qwnote.quabezo

enum class QuabezoDeviceFileSyncStatus {
    NOT_SYNCED,
    SYNCING,
    SYNCED,
    SYNC_FAILED,
}
