/*
 * Runs all work on one scheduled thread pool whose single thread is named "ioWorker". Immediate
 * and delayed work both go to that pool, so tasks run one at a time in order of submission or due
 * time. The pool is also recorded in a list, and release shuts down every pool in that list.
 */
package app.scheduler;

import app.logging.LwpLog;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public final class SingleThreadExecutor extends TaskExecutor {
    public final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new IoThreadFactory());
    public final ArrayList<ScheduledExecutorService> pools = new ArrayList<>();

    /**
     * 登记需要在释放时关闭的线程池
     */
    {
        pools.add(executor);
    }

    @Override
    public final void stop() {
        // shutdown lets tasks that are already queued finish but rejects new submissions.
        executor.shutdown();
    }

    /**
     * Does nothing, so a runnable that was already submitted or scheduled cannot be withdrawn
     * through this method.
     */
    @Override
    public final void cancel(Runnable runnable) {
    }

    @Override
    public final void execute(Runnable runnable) {
        executor.submit(runnable);
    }

    @Override
    public final void executeDelayed(Runnable runnable, long delayMillis) {
        executor.schedule(runnable, delayMillis, TimeUnit.MILLISECONDS);
    }

    @Override
    public final void release() {
        try {
            // Shuts down each recorded pool in turn; an exception is logged instead of being
            // thrown to the caller.
            for (ScheduledExecutorService pool : pools) {
                pool.shutdown();
            }
        } catch (Exception e) {
            LwpLog.logErrorWithThrowable("shutdown exception", e);
        }
    }

    /**
     * 独立线程
     */
    public static final class IoThreadFactory implements ThreadFactory {
        @Override
        public final Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            // Every thread this factory creates gets the same name.
            t.setName("ioWorker");
            return t;
        }
    }
}
