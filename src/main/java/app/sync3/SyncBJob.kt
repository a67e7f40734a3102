/*
 * The down-sync task of a "syncb" unit channel; its handler batches run on one shared executor.
 */
package app.sync3

import app.executor.TaskExecutor
import app.sync.base.SyncCursor
import app.sync.core2.SyncUnit
import java.util.concurrent.Executor

class SyncBJob(unit: SyncUnit, cursor: SyncCursor?) : AbsUnitSyncDownTask(unit, cursor) {
    override val executor: Executor get() = sharedExecutor

    private companion object {
        val sharedExecutor = TaskExecutor("syncb-unit-task", 4)
    }
}
