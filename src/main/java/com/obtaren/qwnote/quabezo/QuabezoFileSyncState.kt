/*
 * Holds one sync run's task snapshots and, at construction, derives totals, the active task and
 * the pending file ids from that list.
 */
package com.obtaren.qwnote.quabezo

/**
 * 文件同步状态快照。
 */
data class QuabezoFileSyncState(
    val isSyncing: Boolean,
    val transferMode: QuabezoFileTransferMode?,
    val tasks: List<QuabezoFileSyncSnapshot>,
    val source: QuabezoFileSyncSource? = null,
) {
    val totalCount: Int = tasks.size
    val completedCount: Int = tasks.count { it.state.isTerminal() }
    val isFinished: Boolean = tasks.isNotEmpty() && completedCount == totalCount
    val activeTask: QuabezoFileSyncSnapshot? = tasks.firstOrNull { it.state == QuabezoFileSyncTaskState.SYNCING }
    /**
     * Gives a 1-based file position: with 3 tasks, 2 terminal and none SYNCING it is 3, and with
     * all 3 terminal it is 3.
     */
    val fileIndex: Int = activeTask?.let { tasks.indexOf(it) + 1 } ?: if (isFinished) completedCount.coerceAtLeast(1) else completedCount + 1
    val pendingFids: List<Long> =
        tasks
            .filterNot { it.state.isTerminal() }
            .map { it.fid }

    companion object {
        val EMPTY = QuabezoFileSyncState(false, null, emptyList())
    }
}
