/*
 * Builds the common background executors once per process and routes network-receiver events into
 * a single-threaded pipeline. getInstance creates the lone instance lazily. The constructor
 * configures a general pool, a serial pool wrapped in StandardPipeline, and a scheduled pool. Each
 * event gets a pooled task that is enqueued on the pipeline, so events are handled one at a time
 * in pipeline order.
 */
package app.executor;

import pipeline.PooledNetworkTask;
import queue.PendingQueue;

import com.alipay.mobile.common.adapter.RigorousNetworkConnReceiver;
import com.alipay.mobile.common.logging.api.LoggerFactory;
import com.alipay.mobile.framework.pipeline.PausableScheduledThreadPool;
import com.alipay.mobile.framework.pipeline.PausableThreadPoolExecutor;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class AsyncTaskExecutor2 {
    /**
     * The pool is sized to the core count plus five, for example 13 threads on an 8-core device.
     */
    public static final int poolSize = (Runtime.getRuntime().availableProcessors() + 5);
    public static volatile AsyncTaskExecutor2 instance;
    public StandardPipeline pipeline;
    public static final NormalThreadFactory normalThreadFactory = new NormalThreadFactory();

    /**
     * The general and scheduled pools share this one factory, so its counter yields names
     * NORMAL_ASYNC_1, NORMAL_ASYNC_2 and so on that are unique across both pools; priority 1 is
     * the lowest Java thread priority.
     */
    public static final class NormalThreadFactory implements ThreadFactory {
        public final int priority;
        public final AtomicInteger threadCounter = new AtomicInteger(0);

        public NormalThreadFactory() {
            this.priority = 1;
        }

        @Override
        public final Thread newThread(Runnable r) {
            StringBuilder sb = new StringBuilder();
            sb.append("NORMAL_ASYNC_");
            sb.append(this.threadCounter.incrementAndGet());
            Thread thread = new Thread(r, sb.toString());
            thread.setPriority(this.priority);
            return thread;
        }
    }

    public AsyncTaskExecutor2() {
        new PendingQueue();
        try {
            PausableThreadPoolExecutor pausableThreadPoolExecutor = new PausableThreadPoolExecutor(poolSize, poolSize, 3, TimeUnit.SECONDS, new LinkedBlockingQueue(), normalThreadFactory);
            // Core threads also expire after 3 idle seconds, so an idle pool shrinks to zero
            // threads.
            pausableThreadPoolExecutor.allowCoreThreadTimeOut(true);
            // The pool has a single thread, so pipeline tasks never run concurrently; that thread
            // lingers for 20 seconds when idle.
            PausableThreadPoolExecutor serialExecutor = new PausableThreadPoolExecutor(1, 1, 20, TimeUnit.SECONDS, new LinkedBlockingQueue(), new SerialThreadFactory());
            serialExecutor.allowCoreThreadTimeOut(true);
            this.pipeline = new StandardPipeline(serialExecutor);
            PausableScheduledThreadPool pausableScheduledThreadPool = new PausableScheduledThreadPool(poolSize, normalThreadFactory);
            pausableScheduledThreadPool.setKeepAliveTime(10, TimeUnit.MILLISECONDS);
            pausableScheduledThreadPool.allowCoreThreadTimeOut(true);
            // Under CallerRunsPolicy a rejected task runs on the submitting thread instead of
            // being dropped.
            pausableScheduledThreadPool.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
            pausableThreadPoolExecutor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
            LoggerFactory.getTraceLogger().info("Common_AsyncTaskExecutor", "init common AsyncTaskExecutor success");
        } catch (Throwable th) {
            LoggerFactory.getTraceLogger().error("Common_AsyncTaskExecutor", "init common AsyncTaskExecutor got exception", th);
        }
    }

    /**
     * Double-checked locking on the class, with a volatile field, constructs at most one instance.
     */
    public static AsyncTaskExecutor2 getInstance() {
        if (instance == null) {
            synchronized (AsyncTaskExecutor2.class) {
                if (instance == null) {
                    instance = new AsyncTaskExecutor2();
                }
            }
        }
        return instance;
    }

    public final void onNetworkReceiverEvent(RigorousNetworkConnReceiver.a event) {
        StandardPipeline standardPipeline = this.pipeline;
        PooledNetworkTask.NetworkTaskPool networkTaskPool = PooledNetworkTask.pool;
        PooledNetworkTask task;
        // The task pool is shared, so obtaining a task is serialised on the pool object; the
        // enqueue happens outside that lock.
        synchronized (networkTaskPool) {
            task = networkTaskPool.obtain(event);
        }
        standardPipeline.enqueue(task);
    }
}
