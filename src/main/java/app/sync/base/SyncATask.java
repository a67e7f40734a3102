/*
 * Supplies the executor on which SyncATask instances run: every instance shares one TaskExecutor
 * named "synca-down-task". The executor is created on the first call to getExecutor(), and every
 * later call returns that same one.
 */
package app.sync.base;

import com.alibaba.wukong.sync.SyncTask;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import app.sync.model.SyncChannelBase;
import app.executor.TaskExecutor;

public final class SyncATask extends SyncTask {

    private static TaskExecutor downExecutor;

    static {
        new ConcurrentHashMap<>();
    }

    public SyncATask(SyncChannelBase channel, SyncCursor cursor) {
        super(channel, cursor);
    }

    // Shared executor for all synca download tasks, created on first use
    @Override
    protected final Executor getExecutor() {
        // Locking on the class makes the null check and the assignment one step, so two threads
        // making the first call together still end up with a single executor.
        synchronized (SyncATask.class) {
            if (downExecutor == null) {
                downExecutor = new TaskExecutor("synca-down-task", 6);
            }
            return downExecutor;
        }
    }

}
