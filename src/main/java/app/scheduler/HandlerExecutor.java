/*
 * Dispatches work to a single HandlerThread through an Android Handler, and buffers work that
 * arrives before that thread's looper is ready. execute and executeDelayed first make sure the
 * worker is alive. If the handler exists they post to it directly; otherwise, under the instance
 * lock, they store the runnable in pendingTasks, which onLooperPrepared drains under the same lock
 * once it creates the handler. Delayed work is wrapped in TimedTask objects, which are also kept
 * in a priority queue ordered by wall-clock due time so that cancel can find them by their target.
 */
package app.scheduler;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * 基于 handler 的任务分发系统
 */
public final class HandlerExecutor extends TaskExecutor {
    /**
     * The thread name that ensureWorker reuses whenever it restarts the worker.
     */
    public final String workerName;
    /**
     * Created lazily; holds plain runnables and TimedTask wrappers submitted while handler was
     * null.
     */
    public ArrayList<Runnable> pendingTasks;
    public WorkerThread worker;
    /**
     * Null until WorkerThread.onLooperPrepared runs, and set back to null whenever a new worker
     * starts; it is read outside the lock on fast paths and checked again inside it.
     */
    public Handler handler;
    /**
     * Set when stop runs before the handler exists; onLooperPrepared checks it and quits instead
     * of creating a handler.
     */
    public boolean abandon = false;
    /**
     * Created lazily in executeDelayed with double-checked locking; entries are removed from
     * TimedTask.run and from cancel.
     */
    public PriorityBlockingQueue<TimedTask> timedTasks;

    public HandlerExecutor() {
        this("ioWorker");
    }

    /**
     * 创建一个实例
     *
     * @param workerName 线程名
     */
    public HandlerExecutor(String workerName) {
        this.workerName = workerName;
        ensureWorker(workerName);
    }

    @Override
    public final void stop() {
        // The lock pairs with onLooperPrepared: either the handler already exists and its looper
        // is quit here, or abandon is seen when the looper becomes ready.
        synchronized (this) {
            if (handler != null) {
                handler.getLooper().quit();
            } else {
                abandon = true;
            }
        }
    }

    @Override
    public final void cancel(Runnable runnable) {
        if (timedTasks == null) {
            return;
        }
        try {
            Iterator<TimedTask> it = timedTasks.iterator();
            while (it.hasNext()) {
                TimedTask task = it.next();
                // Matches by identity of the original runnable, not of the wrapper.
                if (task.target == runnable) {
                    timedTasks.remove(task);
                    // Buffered wrappers only matter while no handler exists; once it does, the
                    // posted messages are removed below by token.
                    if (handler != null || pendingTasks == null) {
                        continue;
                    }
                    synchronized (this) {
                        pendingTasks.remove(task);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (handler != null) {
            // Each TimedTask is posted with its original runnable as the token, so this drops
            // delayed wrappers; runnables posted with plain post carry no token.
            handler.removeCallbacksAndMessages(runnable);
            return;
        }
        synchronized (this) {
            if (handler != null) {
                handler.removeCallbacksAndMessages(runnable);
            } else if (pendingTasks == null) {
                pendingTasks = new ArrayList<>();
            }
            // Removes a plain runnable that was queued before the handler existed.
            if (pendingTasks != null) {
                pendingTasks.remove(runnable);
            }
        }
    }

    @Override
    public final void execute(Runnable runner) {
        // Restarts the worker if it has died, which also clears handler, so the post below falls
        // back to buffering.
        ensureWorker(workerName);
        if (handler != null) {
            handler.post(runner);
            return;
        }
        synchronized (this) {
            // 锁定观察线程完成情况
            if (handler != null) {
                handler.post(runner);
            } else {
                if (pendingTasks == null) {
                    pendingTasks = new ArrayList<>();
                }
                pendingTasks.add(runner);
            }
        }
    }

    @Override
    public final void executeDelayed(Runnable runner, long delayMillis) {
        ensureWorker(workerName);
        if (timedTasks == null) {
            synchronized (this) {
                if (timedTasks == null) {
                    timedTasks = new PriorityBlockingQueue<>(10, new TimeComparator());
                }
            }
        }
        TimedTask timedTask = new TimedTask(runner, delayMillis, runner.getClass().getName());
        // Queued before posting so that cancel can find the wrapper even while it is only
        // buffered.
        timedTasks.add(timedTask);
        if (handler != null) {
            // The original runnable is the message token used by cancel; for example, a delay of
            // 3000 at uptime 10000 posts for uptime 13000.
            handler.postAtTime(timedTask, runner, SystemClock.uptimeMillis() + delayMillis);
            return;
        }
        synchronized (this) {
            // 锁定观察线程完成情况
            if (handler != null) {
                handler.postAtTime(timedTask, runner, SystemClock.uptimeMillis() + delayMillis);
            } else {
                if (pendingTasks == null) {
                    pendingTasks = new ArrayList<>();
                }
                pendingTasks.add(timedTask);
            }
        }
    }

    /**
     * 确保线程可用性
     *
     * @param name 线程名
     */
    public final synchronized void ensureWorker(String name) {
        // Runs under the instance lock; a worker whose looper has finished is replaced by a fresh
        // thread with the same name.
        if (worker == null || !worker.isAlive()) {
            try {
                if (worker != null) {
                    worker.quitSafely();
                }
            } catch (Throwable ignored) {
            }
            // Clearing the handler sends later submissions to pendingTasks until the new thread's
            // looper is ready.
            handler = null;
            worker = new WorkerThread(name);
            worker.start();
        }
    }

    @Override
    public final void release() {
        // Behaves like stop; the delayed queue and the pending list are left as they are.
        stop();
    }

    /**
     * Drops the tasks still waiting (delayed, buffered before the handler exists, or posted to
     * it); the worker keeps running.
     */
    public final void clear() {
        if (timedTasks != null) {
            timedTasks.clear();
        }
        synchronized (this) {
            if (pendingTasks != null) {
                pendingTasks.clear();
            }
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
        }
    }

    /**
     * 工作线程
     */
    private final class WorkerThread extends HandlerThread {
        WorkerThread(String name) {
            super(name);
        }

        /**
         * 线程就绪后创建 handler 并投递暂存的任务
         */
        @Override
        public final void onLooperPrepared() {
            super.onLooperPrepared();
            // Holding the executor's lock while creating the handler and draining the list keeps
            // this step in order with execute, executeDelayed and stop.
            synchronized (HandlerExecutor.this) {
                if (abandon) {
                    getLooper().quit();
                    return;
                }
                handler = new Handler(getLooper());
                if (pendingTasks == null) {
                    return;
                }
                Iterator<Runnable> it = pendingTasks.iterator();
                while (it.hasNext()) {
                    Runnable task = it.next();
                    it.remove();
                    if (task instanceof TimedTask) {
                        // Converts the wall-clock due time back to uptime by adding the remaining
                        // time to the current uptime; for example, a task due 5000 ms after
                        // creation, with 1200 ms already passed, is posted at uptime plus 3800.
                        handler.postAtTime(task, ((TimedTask) task).target, SystemClock.uptimeMillis() + ((TimedTask) task).runAtMillis - System.currentTimeMillis());
                    } else {
                        handler.post(task);
                    }
                }
            }
        }
    }

    /**
     * 任务排序器
     */
    public static final class TimeComparator implements Comparator {
        @Override
        public final int compare(Object o1, Object o2) {
            // Orders wrappers by due time so the earliest is at the head of the queue; the
            // difference is cast to int.
            return (int) (((TimedTask) o1).runAtMillis - ((TimedTask) o2).runAtMillis);
        }
    }

    /**
     * 基于时间的任务调度
     */
    public final class TimedTask implements Runnable {
        public final long runAtMillis;
        public final Runnable target;
        public final String tag;
        public boolean ran = false;

        @Override
        public final void run() {
            try {
                // Leaves the delayed queue first, so cancel no longer finds a task that has
                // started.
                timedTasks.remove(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A wrapper runs its target at most once, even if run is invoked again.
            if (ran) {
                return;
            }
            ran = true;
            if (target != null) {
                target.run();
            }
        }

        public TimedTask(Runnable target, long delayMillis, String tag) {
            // The due time is wall-clock; for example, a wrapper created at 1000 with delayMillis 250
            // gets runAtMillis 1250.
            runAtMillis = System.currentTimeMillis() + delayMillis;
            this.target = target;
            this.tag = tag;
        }
    }
}
