/*
 * Receives failover sync pushes and queues each one as a ConcurrentSyncTask on the shared
 * SyncTaskService. Every push is first reported to SyncMonitor as FAIL_OVER. It is then wrapped,
 * together with the responder, in a PushAckCallback that the task uses to answer. Adding to the
 * queue and starting the next task both happen while holding the service's monitor, so they do not
 * interleave with other code that locks the same service.
 */
package app.sync.failover

import app.report.TraceHelper
import app.sync.model.PushAckCallback
import app.sync2.ConcurrentSyncTask
import app.sync2.SyncTaskService
import app.sync4.SyncMonitor
import app.sync4.SyncReportTask
import app.topic.ReceiverMessageHandler
import com.alibaba.doraemon.Priority
import com.alibaba.wukong.idl.sync.models.SyncPushModel

class FailOverSyncHandler :
    ReceiverMessageHandler<SyncPushModel>("failover", SyncPushModel::class.java) {
    companion object {
        private const val TAG: String = "SyncFailOverHandler"
    }

    override fun handle(model: SyncPushModel?, responder: Responder) {
        TraceHelper.logSyncV2(TAG, "[SyncFailOverHandler] onReceived, model.data.size=" + (model?.syncPushPackage?.data?.size), "base")
        val service = SyncTaskService.instance
        // The report is submitted before the null check, so a null model is still reported.
        SyncMonitor.SyncMonitorHolder.instance.logger.execute(SyncReportTask(SyncMonitor.SyncMonitorHolder.instance, "FAIL_OVER", model), Priority.IMMEDIATE)
        val ackCallback = PushAckCallback("FAIL_OVER", model, responder)
        synchronized(service) {
            val trace = TraceHelper.startTrace("ConcurrentSyncService", "base")
            try {
                // A null model is failed on its ack callback right away and never becomes a task.
                if (null == model) {
                    trace.error("[SYNC] SyncPushModel null")
                    ackCallback.fail("model is null")
                } else {
                    val waitingTasks = SyncTaskService.pendingTasks
                    trace.info("waiting.size=" + waitingTasks.size + ", " + "running.size=" + SyncTaskService.runningTasks.size)
                    val task = ConcurrentSyncTask(model, ackCallback)
                    task.listeners.addIfAbsent(service)
                    // offer returns false when the pending queue cannot take the task. In that
                    // case an error is traced, the ack callback is failed, and runNextTask is not called.
                    if (!waitingTasks.offer(task)) {
                        trace.error("[SYNC] sync task is busy")
                        ackCallback.fail("sync task is busy")
                    } else {
                        service.runNextTask()
                    }
                }
            } finally {
                // The trace is closed even if building or queueing the task throws.
                trace.end()
            }
        }
    }
}
