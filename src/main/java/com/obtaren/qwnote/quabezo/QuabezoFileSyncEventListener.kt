package com.obtaren.qwnote.quabezo

/**
 * 文件同步完成事件监听器。
 */
interface QuabezoFileSyncEventListener {
    /**
     * 单文件同步完成事件。
     */
    fun onFileSyncCompleted(event: QuabezoFileSyncCompletedEvent) {}

    /**
     * 多文件同步完成事件。
     */
    fun onFileSyncAllCompleted(event: QuabezoFileSyncAllCompletedEvent) {}
}
