/*
 * Wraps a TimerTask for TimerTool.scheduleAtFixedRate.
 */
package com.obtaren.qwnote.iot.util;

import java.util.TimerTask;

// Runs the wrapped task and logs anything it throws, so the periodic schedule keeps going
public final class SafeFixedRateTask extends TimerTask {

    public final TimerTask task;

    public SafeFixedRateTask(TimerTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        try {
            task.run();
        } catch (Throwable t) {
            // Logs at info level under module TimerTool with only the exception's simple class
            // name and message; no stack trace is kept.
            QuabezoTraceUtils.i("TimerTool", "[scheduleAtFixedRate] Uncaught exception: " + t.getClass().getSimpleName() + " - " + t.getMessage());
        }
    }
}
