/*
 * A task created with the name and 2000L that sends a heartbeat ping with delay 5000 through the
 * owning manager, unless a ping went out within the last 20 seconds.
 */
package app.heartbeat;

import android.os.SystemClock;

import app.logging.LwpLog;
import app.scheduler.TaskExecutor;

public final class FirstPingTask extends TaskExecutor.Task {

    public final HeartbeatManager.HeartbeatState state;

    public FirstPingTask(HeartbeatManager.HeartbeatState heartbeatState) {
        super("first-ping-task", 2000L);
        this.state = heartbeatState;
    }

    @Override
    public final void run() {
        final long now = SystemClock.elapsedRealtime();
        final long lastPingTime = state.getOwner().lastPingTime;
        if (lastPingTime == 0 || (now - lastPingTime) >= 20000) {
            state.getOwner().handlePing(5000, true);
        } else {
            LwpLog.logInfo("[heartbeat] first ping ignore");
        }
    }
}
