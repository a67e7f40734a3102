/*
 * Pings through the owning manager with delay 5000; the ping counts as a heartbeat, setting
 * pingPending, only when no ping has been sent before.
 */
package app.heartbeat;

import app.scheduler.TaskExecutor;

public final class ForegroundPingTask extends TaskExecutor.Task {

    public final HeartbeatManager.HeartbeatState state;

    public ForegroundPingTask(HeartbeatManager.HeartbeatState heartbeatState) {
        super("foreground-ping-task");
        this.state = heartbeatState;
    }

    @Override
    public final void run() {
        HeartbeatManager manager = state.getOwner();
        manager.handlePing(5000, manager.lastPingTime == 0);
    }
}
