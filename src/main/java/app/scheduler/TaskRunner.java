/*
 * Wraps a Task so that, after it runs once, the owning executor is stopped; any throwable from
 * either step is swallowed.
 */
package app.scheduler;

/**
 * 任务执行器
 * 执行任务后停止所属的分发者
 */
public final class TaskRunner implements Runnable {
    public final TaskExecutor.Task task;
    public final TaskExecutor owner;

    public TaskRunner(TaskExecutor owner, TaskExecutor.Task task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void run() {
        try {
            task.run();
            // Reached only when the task returns normally; if the task throws, the owner is not
            // stopped.
            owner.stop();
        } catch (Throwable t) {
            // 忽略异常
        }
    }
}
