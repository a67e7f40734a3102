/*
 * Wraps a Runnable as a scheduler task named "perf-io" whose run simply delegates to it.
 */
package app.lwp.support;

import app.scheduler.TaskExecutor;

public final class PerfIoThread extends TaskExecutor.Task {
    public final Runnable runnable;

    public PerfIoThread(Runnable runnable) {
        super("perf-io");
        this.runnable = runnable;
    }

    @Override
    public final void run() {
        this.runnable.run();
    }
}
