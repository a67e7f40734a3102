/*
 * Runs as a task named "conf" that, when executed, calls onConfChanged on every listener
 * registered in the given ConfManager.
 */
package app.config3;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import app.logging.LwpLog;

import app.scheduler.TaskExecutor;

import connection.ConfListener;

public final class ConfNotifyTask extends TaskExecutor.Task {
    /**
     * Its listener list is copy-on-write, so the loop in run iterates over a snapshot and is not
     * disturbed by listeners added or removed meanwhile.
     */
    public final ConfManager config;

    public ConfNotifyTask(ConfManager confManager, HashMap changedData) {
        super("conf");
        this.config = confManager;
    }

    @Override
    public final void run() {
        // A failing listener must not stop the others from being notified.
        for (ConfListener listener : (CopyOnWriteArrayList<ConfListener>) this.config.listeners) {
            try {
                listener.onConfChanged();
            } catch (Exception e) {
                LwpLog.logErrorWithThrowable("[Conf] conf listener notify err", e);
            }
        }
    }
}
