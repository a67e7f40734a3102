/*
 * Receives the outcome of an active switch and writes it into the AppStatusMonitor it was built
 * with: success clears isRemoteSilent, stamps lastAuditTime and resets retryCount, while failure
 * marks the remote side silent again.
 */
package app.sync;

import android.text.TextUtils;

import app.core.ResultCallback;
import app.report.TraceHelper;

public final class ActiveSwitchCallback implements ResultCallback<Void>
{
    public final AppStatusMonitor monitor;

    public ActiveSwitchCallback(AppStatusMonitor monitor)
    {
        this.monitor = monitor;
    }

    @Override
    public void onException(String code, String reason)
    {
        monitor.isRemoteSilent = true;
        TraceHelper.traceInfo("[TAG] AppStatus", "[AppStatus] switchToActive fail code:" + code, "base");
        // Only code 408 retries, with a delay of retryCount times 5 s: 5 s, 10 s, 15 s, and no
        // fourth retry.
        if (TextUtils.equals("408", code))
        {
            monitor.retryCount++;
            if (monitor.retryCount <= 3)
            {
                // Removing the callback first keeps at most one retry pending.
                monitor.mainHandler.removeCallbacks(monitor.retryRunnable);
                monitor.mainHandler.postDelayed(monitor.retryRunnable, monitor.retryCount * 5 * 1000L);
            }
        }
        else
        {
            TraceHelper.traceInfo("[TAG] AppStatus", "[AppStatus] switchToActive retry error code:" + code, "base");
        }
    }

    @Override
    public void onSuccess(Void data)
    {
        monitor.isRemoteSilent = false;
        monitor.lastAuditTime = System.currentTimeMillis();
        monitor.retryCount = 0;
        TraceHelper.traceInfo("[TAG] AppStatus", "[AppStatus] switchToActive succ", "base");
    }
}
