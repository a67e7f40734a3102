/*
 * The down-sync task of a "unitfo" unit channel; its handler batches run on one shared executor.
 */
package app.sync3

import app.executor.TaskExecutor
import app.sync.base.SyncCursor
import app.sync.core2.SyncUnit
import java.util.concurrent.Executor

class UnitFoJob(unit: SyncUnit, cursor: SyncCursor?) : AbsUnitSyncDownTask(unit, cursor) {
    override val executor: Executor get() = sharedExecutor

    private companion object {
        val sharedExecutor = TaskExecutor("unitfo-unit-task", 4)
    }
}
