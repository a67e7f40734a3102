/*
 * Retries pushing app info for an LwpConnection on its scheduler, sharing the connection's
 * retryCount. Each run makes one updateAppInfo attempt and counts it; while failing it reschedules
 * itself, otherwise it reports the outcome to the callback.
 */
package lwp;

import android.os.SystemClock;

import app.deviceinfo.StringUtils2;
import app.logging.LwpLog;
import app.scheduler.TaskExecutor;

public final class RetryUpdateTask extends TaskExecutor.Task {
    public final LwpConnection connection;
    public final long startTime;
    public final LwpConnection.UpdateCallback callback;

    public RetryUpdateTask(LwpConnection connection, long startTime, LwpConnection.UpdateCallback callback) {
        super("did-update", 1000L);
        this.connection = connection;
        this.startTime = startTime;
        this.callback = callback;
    }

    @Override
    public final void run() {
        LwpLog.logInfo(this.connection.getLogger(), "Try update app info again");
        boolean success = this.connection.updateAppInfo();
        this.connection.retryCount++;
        long span = SystemClock.elapsedRealtime() - this.startTime;
        if (!success) {
            StringUtils2.concatenate("retry", "-", Integer.valueOf(this.connection.retryCount));
        }
        // Reschedules only if failed, scheduler present, fewer than two attempts and under 3000 ms
        // since start. Example: first run near 1000 ms fails, count 1, reruns after 2000 ms;
        // second run makes count 2 and reports false.
        if (!success && this.connection.scheduler != null &&
                this.connection.retryCount < 2 && span < 3000) {
            // reschedule this task with a longer delay
            this.delayMillis = 2000L;
            this.connection.scheduler.execute(this);
            return;
        }
        if (this.callback != null) {
            this.callback.onUpdateResult(success);
        }
    }
}
