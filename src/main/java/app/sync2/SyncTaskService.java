/*
 * Runs sync tasks one at a time. Tasks wait in pendingTasks (at most 10), and the single-slot
 * runningTasks queue holds the task in progress. runNextTask moves the head of the pending queue
 * into the slot and starts it. onPushAck forwards the ack to listeners, frees the slot and starts
 * the next task, while onPush only fans the push out to the listeners. The queues and listeners
 * are static and shared by every instance.
 */
package app.sync2;

import com.alibaba.wukong.idl.sync.models.SyncPushModel;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import app.report.TraceHelper;
import app.report.TraceScope;
import app.sync.core.SyncPushCallback;

public final class SyncTaskService implements SyncPushCallback {
    /**
     * Copy-on-write, so listeners added or removed during a callback do not disturb the iteration
     * in progress.
     */
    public static final CopyOnWriteArrayList<SyncPushCallback> listeners = new CopyOnWriteArrayList<>();
    public static final LinkedBlockingQueue<ConcurrentSyncTask> pendingTasks = new LinkedBlockingQueue<>(10);
    public static final LinkedBlockingQueue<ConcurrentSyncTask> runningTasks = new LinkedBlockingQueue<>(1);
    public static final SyncTaskService instance = new SyncTaskService();

    /**
     * Only logs when a task already holds the slot or nothing is pending. If the slot refuses the
     * polled task, an error is logged and that task is no longer in either queue.
     */
    public final synchronized void runNextTask() {
        TraceScope trace = TraceHelper.startTrace("ConcurrentSyncService", "base");
        try {
            if (!runningTasks.isEmpty()) {
                trace.info("[SYNC] sync task is running, remain=" + pendingTasks.size());
            } else {
                ConcurrentSyncTask next = pendingTasks.poll();
                if (next == null) {
                    trace.info("[SYNC] sync task queue is empty");
                } else if (runningTasks.offer(next)) {
                    next.start();
                } else {
                    trace.error("[SYNC] sync task add to run fail");
                }
            }
        } finally {
            trace.end();
        }
    }

    /**
     * Drops waiting and running entries without stopping a task that has already started.
     */
    public final synchronized void clearQueues() {
        pendingTasks.clear();
        runningTasks.clear();
    }

    @Override
    public final void onPush(SyncPushModel syncPushModel) {
        TraceHelper.traceInfo("ConcurrentSyncService", "[SYNC] sync task start", "base");
        Iterator<SyncPushCallback> it = listeners.iterator();
        while (it.hasNext()) {
            it.next().onPush(syncPushModel);
        }
    }

    @Override
    public final synchronized void onPushAck(SyncPushModel syncPushModel) {
        TraceHelper.traceInfo("ConcurrentSyncService", "[SYNC] sync task finish", "base");
        Iterator<SyncPushCallback> it = listeners.iterator();
        while (it.hasNext()) {
            it.next().onPushAck(syncPushModel);
        }
        // The finished task must leave the slot before runNextTask; otherwise its isEmpty check
        // would hold back every later task.
        runningTasks.poll();
        runNextTask();
    }
}
