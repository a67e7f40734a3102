/*
 * Creates the request pool's threads, naming them in sequence and giving each the highest thread
 * priority.
 */
package com.alibaba.android.dingtalkbase.rpc;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class RequestThreadFactory2 implements ThreadFactory {
    public final AtomicInteger threadCounter;

    public RequestThreadFactory2() {
        // Starts at 1, so the first thread is named "requestExecutor# 1". The atomic increment
        // keeps names unique even when threads are created concurrently.
        this.threadCounter = new AtomicInteger(1);
    }

    public final Thread newThread(Runnable r) {
        StringBuilder threadName = new StringBuilder().append("requestExecutor# ");
        Thread thread = new Thread(r, threadName.append(this.threadCounter.getAndIncrement()).toString());
        // 10 is Thread.MAX_PRIORITY.
        thread.setPriority(Thread.MAX_PRIORITY);
        return thread;
    }
}
