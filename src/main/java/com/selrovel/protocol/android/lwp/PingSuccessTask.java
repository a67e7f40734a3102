/*
 * Scheduler task named ping-task-succ that keeps, as owner, the ConnectionStateListener it was
 * created for.
 */
package com.selrovel.protocol.android.lwp;

import app.scheduler.TaskExecutor;

public final class PingSuccessTask extends TaskExecutor.Task {
    public final LwpConnection2.ConnectionStateListener owner;

    public PingSuccessTask(LwpConnection2.ConnectionStateListener owner) {
        super("ping-task-succ");
        this.owner = owner;
    }

    @Override
    public final void run() {
    }
}
