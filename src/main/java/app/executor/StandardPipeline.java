/*
 * A task pipeline that keeps pending network tasks ordered by attempt count, highest first, with
 * equal counts in arrival order, and starts running on enqueue.
 */
package app.executor;

import pipeline.PooledNetworkTask;
import pipeline.TaskPipeline;

import java.util.concurrent.Executor;

public final class StandardPipeline extends TaskPipeline {
    public StandardPipeline(Executor executor) {
        super(executor);
    }

    public final void enqueue(PooledNetworkTask pendingTask) {
        int insertAt;
        int prev;
        // A null task list means the pipeline has stopped, so enqueuing fails immediately.
        if (this.pendingTasks == null) {
            throw new RuntimeException("The StandardPipeline has already stopped.");
        }
        synchronized (this.pendingTasks) {
            if (this.pendingTasks.isEmpty()) {
                insertAt = 0;
            } else {
                // Insert after the last task whose value is not lower than the new one.
                int size = this.pendingTasks.size();
                // For example, with attempts [5,3,1], a new task with 3 stops at index 1 and is
                // inserted at 2, giving [5,3,3,1]. A new task with 7 passes every entry and goes
                // to index 0.
                while (true) {
                    prev = size - 1;
                    if (prev < 0) {
                        break;
                    } else if (pendingTask.attempts <= this.pendingTasks.get(prev).attempts) {
                        size = prev + 1;
                        break;
                    } else {
                        size = prev;
                    }
                }
                insertAt = prev >= 0 ? size : 0;
            }
            this.pendingTasks.add(insertAt, pendingTask);
        }
        if (this.running) {
            runNext();
        }
        if (this.executor == null) {
            throw new RuntimeException("StandardPipeline start failed : The StandardPipeline's Execturo is null.");
        }
        this.running = true;
        runNext();
    }
}
