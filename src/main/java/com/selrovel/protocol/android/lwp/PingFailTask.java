/*
 * Scheduler task named ping-task-fail that keeps, as owner, the ConnectionStateListener it was
 * created for.
 */
package com.selrovel.protocol.android.lwp;

import app.scheduler.TaskExecutor;

public final class PingFailTask extends TaskExecutor.Task {
    public final LwpConnection2.ConnectionStateListener owner;

    public PingFailTask(LwpConnection2.ConnectionStateListener owner) {
        super("ping-task-fail");
        this.owner = owner;
    }

    @Override
    public final void run() {
    }
}
