/*
 * Builds three named TaskExecutor instances when the class loads, and exposes only the
 * sync-sdk-init one.
 */
package sync;

import com.alibaba.doraemon.impl.threadpool.ThreadLaunchFriendlyType;

import app.executor.TaskExecutor;

public final class SyncTasks {

    public static final TaskExecutor SYNC_SDK_INIT;

    static {
        final TaskExecutor SYNC_IM_TASK = new TaskExecutor("sync-im-task", 6, ThreadLaunchFriendlyType.LAUNCH_FRIENDLY);
        final TaskExecutor REBASE_IM_TASK = new TaskExecutor("rebase-im-task", 6, ThreadLaunchFriendlyType.LAUNCH_FRIENDLY);
        // Built with 1 and ThreadLaunchFriendlyType.NONE, unlike the two launch-friendly executors
        // above.
        SYNC_SDK_INIT = new TaskExecutor("sync-sdk-init", 1, ThreadLaunchFriendlyType.NONE);
    }
}
