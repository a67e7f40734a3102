/*
 * Defines the shared contract for dispatching Runnable work. Subclasses supply immediate, delayed,
 * cancel, stop and release operations, and submit chooses between immediate and delayed dispatch
 * from a Task's delay. Task carries a name, a delay, a period and a stopped flag that the looping
 * runners check. quitAll quits the looper of every registered handler and then calls release.
 */
package app.scheduler;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 任务分发者
 */
public abstract class TaskExecutor {
    public final ArrayList<Handler> handlers = new ArrayList<>();

    /**
     * A delay of zero or less runs the task at once; for example, delayMillis 500 goes to
     * executeDelayed with 500.
     */
    public final void submit(Task task) {
        if (task.delayMillis > 0)
            executeDelayed(task, task.delayMillis);
        else
            execute(task);
    }

    public final void quitAll() {
        Iterator<Handler> it = handlers.iterator();
        while (it.hasNext()) {
            // Quitting stops each handler's message loop, so messages still queued on it no longer
            // run.
            it.next().getLooper().quit();
        }
        release();
    }

    public abstract void execute(Runnable runnable);

    public abstract void executeDelayed(Runnable runnable, long delayMillis);

    public abstract void cancel(Runnable runnable);

    public abstract void stop();

    public abstract void release();

    public static abstract class Task implements Runnable {
        public final String name;
        public long delayMillis;
        public long periodMillis;
        public boolean stopped = false;

        @Override
        public final String toString() {
            return "Task{name='" + name + '\'' + ", delay=" + delayMillis + ", stop=" + stopped + '}';
        }

        public Task(String name) {
            this.name = name;
        }

        /**
         * The single-delay form also uses the value as the period, so Task("x", 1000) has delay
         * 1000 and period 1000.
         */
        public Task(String name, long delayMillis) {
            this(name, delayMillis, delayMillis);
        }

        public Task(String name, long delayMillis, long periodMillis) {
            this.name = name;
            this.delayMillis = delayMillis;
            this.periodMillis = periodMillis;
        }

        /**
         * Overwrites the delay with 2000 ms whatever it was before; the period is left unchanged.
         */
        public final void resetDelay() {
            delayMillis = 2000;
        }
    }
}
