/*
 * Tracks whether the app is in the foreground or background and keeps a small state machine of
 * silent flags, timers and connection bookkeeping, all scheduled on the main-thread Handler. The
 * foreground and background callbacks stamp elapsedRealtime times, report uptime, and post or
 * cancel the silent-reset and foreground-disconnect runnables. When the audit runnable fires in
 * the foreground, it creates an ActiveSwitchCallback, and that callback's results write back
 * isRemoteSilent, lastAuditTime and retryCount. reportUptime samples the transport connection,
 * works out disconnect and reconnect transitions against the previous sample, and commits count
 * and statistics events. The runnables and callbacks all read and write the same volatile fields
 * of the one instance from getInstance.
 */
package app.sync;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.impl.statistics.StatisticsTrigger;
import com.alibaba.doraemon.lifecycle.APPStateListener;
import com.alibaba.doraemon.lifecycle.LifecycleMonitor;
import com.alibaba.doraemon.statistics.Statistics;

import connection.RequestDispatcher;
import connection2.ChannelHolder;
import connection2.ConnectionHolder;
import app.deviceinfo.DeviceInfo;
import app.headers.RequestHeaderSource;
import app.report.TraceHelper;
import app.report.WkStatReporter;

import java.util.HashMap;
import java.util.Map;

public final class AppStatusMonitor
{
    /**
     * Shared instance, set lazily by getInstance under the class lock.
     */
    public static AppStatusMonitor instance;
    /**
     * elapsedRealtime of the latest foreground or background transition; onEnterBackground
     * compares it with the previous value to measure how long the foreground lasted.
     */
    public volatile long lastStateChangeTime;
    /**
     * elapsedRealtime when the last foreground began; when it is positive and bg is true,
     * reportUptime adds the milliseconds since then as bgInterval.
     */
    public volatile long foregroundStartTime;
    /**
     * Wall-clock time (currentTimeMillis) of the last successful active switch, set by
     * ActiveSwitchCallback.onSuccess; the audit runs again once more than auditIntervalMs has
     * passed since it.
     */
    public long lastAuditTime;
    /**
     * Count of consecutive 408 failures; ActiveSwitchCallback bumps it and schedules a retry while
     * it is at most 3, and success or retryRunnable sets it back to 0.
     */
    public int retryCount;
    /**
     * 60000 ms, used both as the audit spacing and as the long silent-reset delay.
     */
    public final int auditIntervalMs;
    /**
     * elapsedRealtime of the last committed uptime report; it is seeded at construction, so the
     * first report also needs the full threshold to pass.
     */
    public volatile long lastUptimeReportTime;
    public volatile boolean isForeground;
    /**
     * Connection state seen by the previous reportUptime sample, used to detect transitions.
     */
    public volatile boolean wasConnected;
    /**
     * elapsedRealtime when a connected-to-disconnected transition was sampled, or -1 when none is
     * pending; a reconnect sets it back to -1.
     */
    public volatile long disconnectedSince;
    /**
     * Every delayed runnable is posted here, so it runs on the main thread and can be cancelled
     * with removeCallbacks.
     */
    public final Handler mainHandler;
    /**
     * Starts true; entering the foreground clears it, and silentResetRunnable sets it again after
     * the app has stayed in the background for the reset delay.
     */
    public volatile boolean isSilent;
    /**
     * The foreground callback checks this flag, and the audit runs without a time check while it
     * is true; ActiveSwitchCallback.onSuccess clears it.
     */
    public volatile boolean isRemoteSilent;
    /**
     * Fixed to true in the constructor; the audit checks it before creating a callback.
     */
    public final boolean auditEnabled;
    public final Runnable silentResetRunnable;
    public final Runnable auditRunnable;
    public final Runnable foregroundDisconnectRunnable;
    public final Runnable retryRunnable;

    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized AppStatusMonitor getInstance()
    {
        if (instance == null)
        {
            instance = new AppStatusMonitor();
        }
        return instance;
    }

    public AppStatusMonitor()
    {
        auditIntervalMs = 60000;
        lastUptimeReportTime = SystemClock.elapsedRealtime();
        isForeground = false;
        wasConnected = false;
        // -1 marks that no disconnect is recorded; reportUptime treats any negative value as zero
        // downtime.
        disconnectedSince = -1L;
        mainHandler = new Handler(Looper.getMainLooper());
        // Both silent flags start true, so the first foreground entry posts
        // foregroundDisconnectRunnable.
        isSilent = true;
        isRemoteSilent = true;
        auditEnabled = true;
        // The trigger listener hears the app's foreground and background moves from the LIFECYCLE
        // artifact, once the runnables it posts are built (end of the constructor)
        final StatisticsTrigger.OnTriggerListener triggerListener = new StatisticsTrigger.OnTriggerListener() {
            @Override
            public void onEnterForeground() {
                // Entering the foreground stamps both times with the same elapsedRealtime. It also
                // cancels any pending silent reset, so the flags are not set back to true while
                // visible, and posts the disconnect runnable when the remote side is still marked
                // silent.
                AppStatusMonitor.this.isForeground = true;
                AppStatusMonitor.this.lastStateChangeTime = SystemClock.elapsedRealtime();
                AppStatusMonitor.this.foregroundStartTime = AppStatusMonitor.this.lastStateChangeTime;
                AppStatusMonitor.this.reportUptime(false);
                AppStatusMonitor.this.isSilent = false;
                AppStatusMonitor.this.mainHandler.removeCallbacks(AppStatusMonitor.this.silentResetRunnable);
                if (AppStatusMonitor.this.isRemoteSilent) {
                    AppStatusMonitor.this.mainHandler.post(AppStatusMonitor.this.foregroundDisconnectRunnable);
                } else {
                    TraceHelper.traceInfo("[TAG] AppStatus", "[AppStatus] onEnterForeground mIsRemoteSilent false", "base");
                }

            }

            @Override
            public void onEnterBackground() {
                AppStatusMonitor.this.isForeground = false;
                // The previous transition time is kept before it is overwritten, so the length of
                // the foreground period can be measured below.
                long preTime = AppStatusMonitor.this.lastStateChangeTime;
                AppStatusMonitor.this.lastStateChangeTime = SystemClock.elapsedRealtime();
                AppStatusMonitor.this.reportUptime(true);
                // Pending audit and disconnect work only applies in the foreground, so both are
                // cancelled here.
                AppStatusMonitor.this.mainHandler.removeCallbacks(AppStatusMonitor.this.auditRunnable);
                AppStatusMonitor.this.mainHandler.removeCallbacks(AppStatusMonitor.this.foregroundDisconnectRunnable);
                if (!AppStatusMonitor.this.isSilent) {
                    long resetDelayTime;
                    // Example: a foreground period from 1000 ms to 13000 ms lasts 12000 ms, which
                    // is above 10000, so the reset fires after 5000 ms; a 4000 ms visit waits the
                    // full 60000 ms instead.
                    if (AppStatusMonitor.this.lastStateChangeTime - preTime > 10000L) {
                        resetDelayTime = 5000L;
                    } else {
                        resetDelayTime = AppStatusMonitor.this.auditIntervalMs;
                    }

                    AppStatusMonitor.this.mainHandler.postDelayed(AppStatusMonitor.this.silentResetRunnable, resetDelayTime);
                } else {
                    TraceHelper.traceInfo("[TAG] AppStatus", "[AppStatus] onEnterBackground isSilent true", "base");
                }

            }

            @Override
            public void onForegroundSample() {
                AppStatusMonitor.this.reportUptime(true);
            }

            @Override
            public void onBackgroundSample() {
                AppStatusMonitor.this.reportUptime(false);
            }
        };
        silentResetRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // Re-marking both flags means the next foreground entry posts
                // foregroundDisconnectRunnable again.
                isSilent = true;
                isRemoteSilent = true;
            }
        };
        auditRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // The audit only acts in the foreground. Example: with isRemoteSilent false and
                // lastAuditTime 61000 ms ago, the gap exceeds 60000 and the audit proceeds; at
                // 59000 ms it does nothing.
                if (isForeground)
                {
                    long currentTime = System.currentTimeMillis();
                    if (isRemoteSilent || currentTime - lastAuditTime > auditIntervalMs)
                    {
                        TraceHelper.traceInfo("[TAG] AppStatus", "[AppStatus] switchToActive auditAppStatus mIsRemoteSilent:" + isRemoteSilent + " mLastTime:" + lastAuditTime, "base");
                        if (!auditEnabled)
                        {
                            TraceHelper.traceInfo("[TAG] AppStatus", "[AppStatus] audit disable", "base");
                        }
                        else
                        {
                            // The callback holds this monitor and writes its results back into
                            // isRemoteSilent, lastAuditTime and retryCount.
                            new ActiveSwitchCallback(AppStatusMonitor.this);
                            TraceHelper.traceInfo("[TAG] AppStatus", "Current is not main process", "base");
                        }
                    }
                }
            }
        };
        foregroundDisconnectRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                TraceHelper.traceInfo("[TAG] AppStatus", "[AppStatus] switch to foreground disconnect", "base");
                isRemoteSilent = true;
            }
        };
        retryRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // Both branches reset retryCount, so the next run of 408 failures starts again
                // from a 5 s delay.
                if (!isForeground)
                {
                    TraceHelper.traceInfo("[TAG] AppStatus", "[AppStatus] switchToActive retry mIsForeground false count:" + retryCount, "base");
                    retryCount = 0;
                    return;
                }

                TraceHelper.traceInfo("[TAG] AppStatus", "[AppStatus] switchToActive retry disconnect count:" + retryCount, "base");
                retryCount = 0;
            }
        };
        LifecycleMonitor lifecycle = (LifecycleMonitor) Doraemon.getArtifact("LIFECYCLE");
        if (lifecycle != null) {
            lifecycle.registerAppStateListener(new APPStateListener() {
                @Override
                public void onEnterForeground() {
                    triggerListener.onEnterForeground();
                }

                @Override
                public void onEnterBackground() {
                    triggerListener.onEnterBackground();
                }
            });
        }
    }

    public final boolean isBackground()
    {
        return !isForeground;
    }

    // Reports uptime statistics at most once every 70 seconds
    public final synchronized void reportUptime(boolean bg)
    {
        long currentTime = SystemClock.elapsedRealtime();
        // Elapsed seconds are rounded before the threshold test: 70.4 s rounds to 70 and returns
        // early, while 70.6 s rounds to 71 and reports, so the gap must reach 70.5 s.
        double diseconds = Math.round((currentTime - lastUptimeReportTime) / 1000.0);
        if (diseconds <= 70)
        {
            return;
        }
        // The report time moves forward before sampling, so even if a later step throws, the next
        // report still waits a full window.
        lastUptimeReportTime = currentTime;
        boolean connected = false;
        boolean disConnected = false;
        boolean reConnected = false;

        try
        {
            DeviceInfo.getNetworkState();
            // connected stays false when no channel holder is set or the holder has no connection.
            ChannelHolder channelHolder = RequestDispatcher.channel;
            if (channelHolder != null)
            {
                RequestHeaderSource connection = ((ConnectionHolder) channelHolder).connection;
                connected = connection != null && !connection.isClosed();
            }
            // A reconnect needs a pending disconnect stamp, so a connected sample with
            // wasConnected false and disconnectedSince -1 is not counted.
            if (connected && !wasConnected && disconnectedSince > 0)
            {
                reConnected = true;
            }

            if (!connected && wasConnected)
            {
                disConnected = true;
            }
            String statType;
            // bg true gives statType "Foreground" and false gives "Background"; the same type
            // labels the Uptime, DisconnectTime and ReconnectCount events.
            if (bg)
            {
                statType = "Foreground";
            }
            else
            {
                statType = "Background";
            }

            WkStatReporter.commitCountEvent("Uptime", statType, diseconds);
            double count;
            // Downtime in rounded seconds since the disconnect stamp; example: a stamp at 500000
            // ms with now at 625400 ms gives 125.4, rounded to 125.
            if (disconnectedSince < 0)
            {
                count = 0.0;
            }
            else
            {
                count = Math.round((currentTime - disconnectedSince) / 1000.0);
            }
            // The stamp is set only on the sample that first sees the drop (wasConnected true), so
            // later disconnected samples keep the original start time.
            if (disConnected)
            {
                disconnectedSince = currentTime;
            }
            if (reConnected)
            {
                disconnectedSince = -1;
                WkStatReporter.commitCountEvent("DisconnectTime", statType, count);
                WkStatReporter.commitCountEvent("ReconnectCount", statType, 1.0);
            }

            // The bg tag is inverted ("0" when bg is true) and sits next to the current and
            // previous connection state.
            Map<String, String> tags = new HashMap<>(3);
            tags.put("ver", "2.0");
            tags.put("bg", bg ? "0" : "1");
            tags.put("connected", connected ? "1" : "0");
            tags.put("preConnected", wasConnected ? "1" : "0");
            tags.put("process", "0");
            tags.put("p_id", null);
            Map<String, Double> values = new HashMap<>(1);
            values.put("cost", diseconds);
            if (reConnected)
            {
                values.put("disconnectTime", count);
            }

            if (foregroundStartTime > 0 && bg)
            {
                values.put("bgInterval", (double) (currentTime - foregroundStartTime));
            }
            // The Alive event is committed only when the STATISTICS artifact is available; the
            // count events above are sent either way.
            Statistics svc = (Statistics) Doraemon.getArtifact("STATISTICS");
            if (svc != null)
            {
                svc.commitStatEvent("WK", "Alive", tags, values);
            }
            // Updated last so the transition checks above compare against the previous sample; if
            // anything earlier throws, the swallowed exception leaves it unchanged.
            wasConnected = connected;
        }
        catch (Throwable ignored)
        {
        }
    }
}
