/*
 * Supplies the executor for SyncDownTask, the task that SyncChannel.createTask builds for each
 * cursor. All instances share one TaskExecutor named "sync-down-task", created on the first call
 * to getExecutor().
 */
package app.sync.base;

import com.alibaba.wukong.sync.SyncTask;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import app.sync.model.SyncChannelBase;
import app.executor.TaskExecutor;

public final class SyncDownTask extends SyncTask {

    private static TaskExecutor downExecutor;

    static {
        new ConcurrentHashMap<>();
    }

    public SyncDownTask(SyncChannelBase channel, SyncCursor cursor) {
        super(channel, cursor);
    }

    // Shared executor for all sync download tasks, created on first use
    @Override
    protected final Executor getExecutor() {
        // Locking on the class makes the null check and the assignment one step, so two threads
        // making the first call together still end up with a single executor.
        synchronized (SyncDownTask.class) {
            if (downExecutor == null) {
                downExecutor = new TaskExecutor("sync-down-task", 6);
            }
            return downExecutor;
        }
    }

}
