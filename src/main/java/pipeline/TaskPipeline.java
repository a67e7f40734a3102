/*
 * Runs queued PooledNetworkTask items one at a time. runNext does nothing while a task is current;
 * otherwise it makes the oldest pending task current and hands it to the executor.
 */
package pipeline;

import java.util.ArrayList;
import java.util.concurrent.Executor;

public class TaskPipeline {
    public volatile PooledNetworkTask currentTask;
    public final ArrayList<PooledNetworkTask> pendingTasks = new ArrayList<PooledNetworkTask>();
    public volatile boolean running = false;
    public final Executor executor;

    public final void runNext() {
        if (this.currentTask != null) {
            return;
        }
        PooledNetworkTask task = null;
        synchronized (this.pendingTasks) {
            if (this.currentTask != null) {
                return;
            }
            if (!this.pendingTasks.isEmpty()) {
                // Removing index 0 takes the oldest pending task, so tasks run first-in,
                // first-out.
                this.currentTask = this.pendingTasks.remove(0);
            } else {
                this.currentTask = null;
            }
            task = currentTask;
        }

        if (task != null) {
            if (this.executor == null) {
                // A pipeline built with the no-argument constructor fails here the first time a
                // task is pending.
                throw new RuntimeException("The StandardPipeline's Executor is null.");
            }
            this.executor.execute(task);
        }
    }

    public TaskPipeline() {
        this(null);
    }

    public TaskPipeline(Executor executor) {
        new PipelineMarker();
        this.executor = executor;
    }
}
