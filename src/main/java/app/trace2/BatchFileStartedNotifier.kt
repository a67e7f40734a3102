/*
 * Announces that one task of a sync batch has started, first to the listener attached to the batch
 * and then to every listener registered on the sync service, each receiving the same file id,
 * index, total and mode.
 */
package app.trace2

import com.obtaren.qwnote.quabezo.BatchSyncListener
import com.obtaren.qwnote.quabezo.file.QuabezoDeviceFileSyncService
import com.obtaren.qwnote.quabezo.file.QuabezoFileSyncBatch
import com.obtaren.qwnote.quabezo.file.QuabezoFileSyncTask

internal class BatchFileStartedNotifier(
    private val syncService: QuabezoDeviceFileSyncService,
    private val batch: QuabezoFileSyncBatch,
    private val task: QuabezoFileSyncTask,
    private val index: Int,
    private val tasks: List<QuabezoFileSyncTask>
) : () -> Unit {
    override fun invoke() {
        val batchListener: BatchSyncListener? = batch.listener
        // The index is forwarded unchanged and the total is always the size of tasks, so the third
        // of five tasks reports whatever index was given against a total of 5.
        batchListener?.onFileStarted(task.fid, index, tasks.size, batch.mode)
        syncService.batchListeners.forEach { listener ->
            // 如果调用方传入了 batchListener，避免重复回调；其他 listener 继续收到。
            if (listener !== batchListener) {
                listener.onFileStarted(task.fid, index, tasks.size, batch.mode)
            }
        }
    }
}
