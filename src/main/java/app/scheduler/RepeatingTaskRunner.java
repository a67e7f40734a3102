/*
 * Runs a Task repeatedly on a HandlerExecutor with a wait between runs, rescheduling itself after
 * each run until the task's stopped flag is set.
 */
package app.scheduler;

import app.logging.LwpLog;

/**
 * 循环任务调度
 * 将循环任务可配置化
 */
public final class RepeatingTaskRunner implements Runnable {
    public final TaskExecutor.Task task;
    public final TaskExecutor owner;

    /**
     * @param owner 代理线程
     * @param task  任务
     */
    public RepeatingTaskRunner(HandlerExecutor owner, TaskExecutor.Task task) {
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
        // The flag is read again so that a task which stops itself during run is not rescheduled.
        if (task.stopped) {
            // 不需要循环
            return;
        }
        // Uses delayMillis, not periodMillis, and reads it on every cycle, so a change such as
        // resetDelay to 2000 applies to the next wait.
        owner.executeDelayed(this, task.delayMillis);
    }
}
