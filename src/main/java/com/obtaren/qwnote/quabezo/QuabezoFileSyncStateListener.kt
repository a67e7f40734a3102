/*
 * Callback that receives whole QuabezoFileSyncState snapshots covering all tasks.
 */
package com.obtaren.qwnote.quabezo

/**
 * 文件同步状态监听器。
 */
interface QuabezoFileSyncStateListener {
    fun onFileSyncStateChanged(state: QuabezoFileSyncState)
}
