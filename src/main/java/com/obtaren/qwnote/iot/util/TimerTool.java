/*
 * Process-wide scheduler that runs TimerTask work on one background thread, with delays and
 * periods in milliseconds. Tasks are wrapped in SafeDelayedTask or SafeFixedRateTask, so a task
 * that throws is logged rather than propagated. cancelTasks tears the executor down and the next
 * schedule call builds a new one, all under the instance lock.
 */
package com.obtaren.qwnote.iot.util;

import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TimerTool {

    /**
     * volatile lets the double-checked lock in getInstance publish a fully built instance to other
     * threads.
     */
    public static volatile TimerTool instance;

    /**
     * One thread, so scheduled tasks never run at the same time and a slow task delays the ones
     * after it.
     */
    public ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

    public static TimerTool getInstance() {
        if (null == instance) {
            synchronized (TimerTool.class) {
                if (null == instance) {
                    instance = new TimerTool();
                }
            }
        }
        return instance;
    }

    /**
     * shutdownNow interrupts a running task and drops pending ones, so every earlier
     * ScheduledFuture stops. Setting the field to null tells the next schedule call to start a
     * fresh pool.
     */
    public synchronized void cancelTasks() {
        ExecutorService current = executor;
        if (current != null) {
            current.shutdownNow();
            executor = null;
        }
    }

    public synchronized ScheduledFuture schedule(TimerTask task, long delay) {
        // A null task schedules nothing and returns null, so callers must check the result before
        // cancelling it.
        if (task == null) {
            return null;
        }
        if (executor == null) {
            executor = Executors.newScheduledThreadPool(1);
        }
        SafeDelayedTask safeTask = new SafeDelayedTask(task);
        return executor.schedule(safeTask, delay, TimeUnit.MILLISECONDS);
    }

    public synchronized ScheduledFuture scheduleAtFixedRate(TimerTask task, long delay, long period) {
        if (task == null) {
            return null;
        }
        if (executor == null) {
            executor = Executors.newScheduledThreadPool(1);
        }
        SafeFixedRateTask safeTask = new SafeFixedRateTask(task);
        // The period counts from each start time; e.g. delay 0 and period 1000 run at 0, 1000 and
        // 2000 ms unless a run overruns.
        return executor.scheduleAtFixedRate(safeTask, delay, period, TimeUnit.MILLISECONDS);
    }

}
