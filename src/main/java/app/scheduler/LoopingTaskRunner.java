/*
 * Runs a Task repeatedly on a HandlerExecutor with no wait between runs, posting itself again
 * after each run until the task is stopped.
 */
package app.scheduler;

import app.logging.LwpLog;

/**
 * 循环任务调度
 * 将循环任务可配置化
 */
public final class LoopingTaskRunner implements Runnable {
    public final TaskExecutor.Task task;
    public final TaskExecutor owner;

    /**
     * @param owner 代理线程
     * @param task  任务
     */
    public LoopingTaskRunner(HandlerExecutor owner, TaskExecutor.Task task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void run() {
        if (!task.stopped) {
            try {
                task.run();
            } catch (Exception e) {
                LwpLog.logErrorWithThrowable("[IO] " + task.name + " error", e);
            }
        }
        if (task.stopped) {
            // 不需要循环
            return;
        }
        // Posting again instead of looping in place lets other queued messages on the same thread
        // run between iterations.
        owner.execute(this);
    }
}
