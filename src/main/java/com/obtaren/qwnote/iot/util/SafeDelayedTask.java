/*
 * Wraps a one-shot TimerTask for TimerTool.schedule.
 */
package com.obtaren.qwnote.iot.util;

import java.util.TimerTask;

// Runs the wrapped task and logs anything it throws
public final class SafeDelayedTask extends TimerTask {

    public final TimerTask task;

    public SafeDelayedTask(TimerTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        try {
            task.run();
        } catch (Throwable t) {
            // Without this catch the exception would sit unseen in the ScheduledFuture; here it is
            // logged with its class name and message only.
            QuabezoTraceUtils.i("TimerTool", "[schedule] Uncaught exception: " + t.getClass().getSimpleName() + " - " + t.getMessage());
        }
    }

}
