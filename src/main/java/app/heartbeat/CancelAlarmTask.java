/*
 * Cancels the owner's connect alarm as a queued task, reading alarmManager and alarmIntent only
 * when it runs; callers on the main thread use it to move that call off the main thread.
 */
package app.heartbeat;

import app.logging.LwpLog;
import app.scheduler.TaskExecutor;

public final class CancelAlarmTask extends TaskExecutor.Task {

    public CancelAlarmTask(ConnectScheduler owner) {
        super("cancel-alarm");
        this.owner = owner;
    }

    public final ConnectScheduler owner;

    @Override
    public void run() {
        try {
            // A failed cancel is only logged.
            owner.alarmManager.cancel(owner.alarmIntent);
        } catch (Exception e) {
            LwpLog.logErrorWithThrowable("[build_connect] alarm cancel err", e);
        }
    }
}
