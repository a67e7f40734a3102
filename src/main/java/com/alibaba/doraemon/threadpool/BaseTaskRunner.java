package com.alibaba.doraemon.threadpool;

import android.os.Handler;

import com.alibaba.doraemon.Priority;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public interface BaseTaskRunner {
    void runTask(String name, Callable<?> callable, Handler.Callback callback, String group, Priority priority);

    void cancelTask(Callable<?> callable, boolean mayInterruptIfRunning);

    boolean isTaskCancelled(Callable<?> callable);

    void pauseGroup(String groupName);

    void resumeGroup(String groupName);

    void cancelGroup(String groupName, boolean mayInterruptIfRunning);

    void setGroupCancelOpt(String groupName, boolean cancelOpt);

    void setGroupConcurrents(String groupName, int concurrents);

    int groupWaitingSize(String groupName);

    String dumpThreadInfo();

    Future<?> schedule(Runnable runnable, long delay, TimeUnit unit);

    <V> Future<V> schedule(Callable<V> callable, long delay, TimeUnit unit);

    Future<?> scheduleAtFixedRate(Runnable runnable, long initialDelay, long period, TimeUnit unit);

    Future<?> scheduleWithFixedDelay(Runnable runnable, long initialDelay, long delay, TimeUnit unit);

    class RunnableAdapter<T> implements Callable<T> {
        private final Runnable mRunnable;
        private final T mResult;

        public RunnableAdapter(Runnable runnable, T result) {
            mRunnable = runnable;
            mResult = result;
        }

        public Runnable getRunnable() {
            return mRunnable;
        }

        @Override
        public T call() {
            mRunnable.run();
            return mResult;
        }
    }
}
