// Stand-in for the mPaaS framework's task executor: a thread pool and one timer thread.
package com.alipay.mobile.quinox.asynctask;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncTaskExecutor {
    private static final AsyncTaskExecutor INSTANCE = new AsyncTaskExecutor();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Timer timer = new Timer("AsyncTaskExecutor-Timer", true);

    public static AsyncTaskExecutor getInstance() {
        return INSTANCE;
    }

    public void execute(final Runnable runnable, final String name) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName(name);
                runnable.run();
            }
        });
    }

    public TimerTask scheduleTimer(final Runnable runnable, String name, long delayMillis) {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                runnable.run();
            }
        };
        timer.schedule(task, delayMillis);
        return task;
    }
}
