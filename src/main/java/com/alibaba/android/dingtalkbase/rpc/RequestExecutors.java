/*
 * Holds one process-wide fixed pool of three threads with an unbounded queue.
 * RpcRequestHandler.onInvoke sends main-thread work here and reads taskQueue to report the
 * backlog.
 */
package com.alibaba.android.dingtalkbase.rpc;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class RequestExecutors {
    public final LinkedBlockingQueue<Runnable> taskQueue;
    public final ThreadPoolExecutor executor;


    public static final class InstanceHolder {
        public static final RequestExecutors instance = new RequestExecutors();

    }

    public RequestExecutors() {
        this.taskQueue = new LinkedBlockingQueue<Runnable>();
        // Core and maximum are both 3 and the queue has no bound, so the pool never grows past
        // three threads and execute never rejects for lack of capacity.
        this.executor = new ThreadPoolExecutor(3, 3, 0L, TimeUnit.MILLISECONDS, this.taskQueue, new RequestThreadFactory2());
    }

}
