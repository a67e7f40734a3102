/*
 * Parses the items of a sync push package and groups them by the listener registered for each
 * item's type. Each group's onReceived then runs on a task executor, and each group gets its own
 * SyncAck built from the shared merger. processPush only checks that a package exists and wraps
 * the work in a trace, while parsePackage does the grouping and dispatch. Unusable items are
 * logged and skipped rather than failing the push.
 */
package app.sync2

import android.os.SystemClock
import app.report.TraceHelper
import app.sync.AppStatusMonitor
import app.sync.base.SyncAckMerger
import app.sync.core.HandlerRegistry
import app.sync.core.PushSyncTask
import app.sync.core.SyncListener
import app.sync.model.PackagedData
import app.sync.model.PushAckCallback
import app.sync4.SyncMonitor
import app.topic.ReceiverMessageHandler
import codec.JsonCodec
import com.alibaba.doraemon.Priority
import com.alibaba.wukong.idl.sync.models.SyncPushModel
import com.alibaba.wukong.idl.sync.models.SyncPushPackageModel
import com.alibaba.wukong.sync.SyncAck
import com.alibaba.wukong.sync.SyncType
import app.executor.TaskExecutor

internal class ConcurrentSyncTask(
    pushModel: SyncPushModel?,
    ackCallback: ReceiverMessageHandler.Responder
) : PushSyncTask(pushModel, ackCallback) {

    private class MergedBatch(val ack: SyncAck) {
        val items = ArrayList<Any>()
    }

    private val executor = TaskExecutor("sync-concurrent-task", 5)

    override fun processPush(model: SyncPushModel?, ack: SyncAckMerger) {
        val trace = TraceHelper.startTrace("ConcurrentSyncTask", "base")
        try {
            val pkg = model?.syncPushPackage
            if (pkg == null) {
                trace.error("[SYNC] sync model is null")
                // A missing package is reported as a failed ack, not as an empty one.
                ack.onAckFailed("model is null", false)
                return
            }
            parsePackage(pkg, ack)
        } finally {
            trace.end()
        }
    }

    fun parsePackage(pkg: SyncPushPackageModel?, ack: SyncAckMerger) {
        val trace = TraceHelper.startTrace("ConcurrentSyncTask", "base")
        try {
            val dataList = pkg?.data
            if (dataList == null) {
                trace.info("[SYNC] parse data or handler null")
                ack.onAck(null)
                return
            }
            trace.info("sync size=${dataList.size}")

            val parser = JsonCodec.get("p")
            // Batches are keyed by listener, so types handled by the same listener share a batch.
            // Items of types 3, 5, 3 all mapped to listener L give one batch of three, whose
            // SyncAck is labelled "3" after the first item.
            val grouped = HashMap<SyncListener<Any>, MergedBatch>()

            for (item in dataList) {
                if (item.data == null) {
                    trace.error("[SYNC] parse byte[] data is null")
                    continue
                }

                val syncType = item.objectType
                @Suppress("UNCHECKED_CAST")
                val listener = HandlerRegistry.packagedHandlers[syncType as Int]

                // Types with no entry in packagedHandlers are reported to SyncMonitor as unknown
                // and dropped.
                if (listener == null) {
                    SyncMonitor.SyncMonitorHolder.instance.reportUnknownType(SyncType.FAIL_OVER, syncType)
                    trace.error("[SYNC] parse data handler not exist type=$syncType")
                    continue
                }

                try {
                    val parsed = parser.parse<Any>(item.data, listener.typeFilter.getType(syncType))
                    var batch = grouped[listener]
                    if (batch == null) {
                        batch = MergedBatch(SyncAck(ack, "" + syncType))
                        grouped[listener] = batch
                    }
                    // Packaged listeners receive each object wrapped with its type, so a mixed
                    // batch still tells types apart. Other listeners receive the bare parsed
                    // object.
                    if (listener.isPackaged) {
                        batch.items.add(PackagedData(syncType, parsed))
                    } else {
                        batch.items.add(parsed)
                    }
                } catch (e: Exception) {
                    trace.error("[SYNC] parse data err, model not matched type=$syncType ${e.message}")
                }
            }

            // When nothing is usable, whether from null data, unknown types or parse errors, the
            // push is acked with null so it still completes.
            if (grouped.isEmpty()) {
                trace.error("[SYNC] parse data no handler")
                ack.onAck(null)
                return
            }

            val callback = ack.callback
            // Status and start time are stamped once, before any batch is queued.
            if (callback is PushAckCallback) {
                callback.dispatchStartTime = SystemClock.uptimeMillis()
            }

            for (entry in grouped.entries) {
                val dispatchTask = Runnable {
                    TraceHelper.traceInfo(
                        "[TAG] Sync task",
                        "[SYNC] dispatch handler ${entry.key.typeFilter.typeKeys}",
                        "base"
                    )
                    // Runs on the executor and passes each listener its batch's items together
                    // with that batch's SyncAck.
                    entry.key.onReceived(entry.value.items, entry.value.ack)
                }
                executor.execute(dispatchTask, Priority.IMMEDIATE)
            }
        } finally {
            trace.end()
        }
    }
}
