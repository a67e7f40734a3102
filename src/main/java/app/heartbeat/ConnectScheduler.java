/*
 * Drives reconnection and keep-alive for one BaseConnection. The constructor registers a
 * ConnectListener on the connection. On a failed connect or a disconnect, scheduleConnect takes a
 * delay from ReconnectPolicy and arms two timers for the same moment: a main-thread Handler
 * callback and an AlarmManager broadcast. It also asks HeartbeatAlarm to schedule the next ping.
 * Whichever timer fires first cancels the other, then posts a task to the single conn-keep-alive
 * queue that closes the connection if it still needs connecting. A successful connect resets the
 * failure counters and cancels the pending alarm. start additionally reacts to connectivity
 * broadcasts and to the app coming to the foreground.
 */
package app.heartbeat;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.deviceinfo.DeviceInfo;
import app.logging.LwpLog;
import netmonitor.NetworkState;
import netmonitor.NetworkType;
import app.scheduler.HandlerExecutor;
import app.scheduler.TaskExecutor;
import com.alibaba.doraemon.utils.CommonUtils;
import com.alibaba.doraemon.utils.PendingIntentUtils;
import com.selrovel.protocol.android.Foreground;
import com.selrovel.protocol.android.lwp.AbstractLwpClient;
import com.selrovel.protocol.android.lwp.BaseConnection;
import com.selrovel.protocol.android.lwp.Connection;
import com.selrovel.protocol.android.lws.LwsConnection;

import java.util.Random;

public class ConnectScheduler {

    public final Context context;
    /**
     * Every connect, cancel and network-state task is posted to this one queue, so they run one
     * after another, off the main thread.
     */
    public final HandlerExecutor taskQueue;     // 用于执行心跳心跳相关任务
    public final ForegroundListener foregroundListener;
    public final BaseConnection connection;

    /**
     * Created and registered lazily by the first armAlarm call under the scheduler lock, then
     * reused; it is never unregistered here.
     */
    public AlarmReceiver alarmReceiver;
    public AlarmManager alarmManager;
    public Handler handler;
    public PendingIntent alarmIntent;
    public HeartbeatAlarm heartbeatAlarm;
    public volatile boolean started = false;

    public final Random random = new Random();

    public ReconnectPolicy backoff;

    public ConnectScheduler(BaseConnection connection, Context context, PendingIntent repeatingIntent, PendingIntent oneShotIntent) {
        this.context = context.getApplicationContext();
        this.taskQueue = new HandlerExecutor("conn-keep-alive");
        this.foregroundListener = new ForegroundListener();
        this.connection = connection;
        initialize(repeatingIntent, oneShotIntent);
    }

    /**
     * Must run before any alarm is armed: armAlarm and the cancel paths rely on handler,
     * alarmManager and alarmIntent.
     */
    public void initialize(PendingIntent repeatingIntent, PendingIntent oneShotIntent) {
        handler = new Handler(Looper.getMainLooper());
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(AlarmReceiver.ACTION_CONNECT);
        // On Android 14 an app targeting API 34 may not create a mutable PendingIntent from an
        // implicit intent, so the broadcast is pinned to this package.
        if (Build.VERSION.SDK_INT >= 34 && CommonUtils.getTargetSdkVersion(context) >= 34) {
            intent.setPackage(context.getPackageName());
        }
        int flags = PendingIntentUtils.addMutableFlags(0, false);
        alarmIntent = PendingIntent.getBroadcast(context, 0, intent, flags);
        ConnectListener connectListener = new ConnectListener();
        connection.listeners.add(connectListener);
        heartbeatAlarm = new HeartbeatAlarm(context, repeatingIntent, oneShotIntent);
    }

    /**
     * Arms both timers for the same delay. The handler callback uses uptimeMillis, which stops
     * during deep sleep, so the AlarmManager broadcast at the wall-clock timestamp covers that
     * case.
     */
    public final void armAlarm(long timestamp, long delay) {
        synchronized (this) {
            if (alarmReceiver == null) {
                alarmReceiver = new AlarmReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction(AlarmReceiver.ACTION_CONNECT);
                // Apps targeting API 34 must state whether a runtime-registered receiver is
                // exported; this one is private to the app.
                if (Build.VERSION.SDK_INT >= 34 && CommonUtils.getTargetSdkVersion(context) >= 34) {
                    context.registerReceiver(alarmReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.registerReceiver(alarmReceiver, filter);
                }
            }
            handler.postAtTime(alarmReceiver, SystemClock.uptimeMillis() + delay);
        }
        int alarmType = AlarmManager.RTC_WAKEUP;
        // When shouldPing rejects this delay, the alarm falls back to RTC and will not wake the
        // device.
        if (!KeepAliveUtils.shouldPing(delay)) {
            LwpLog.logInfo("[build_connect]] next alarm RTC");
            alarmType = AlarmManager.RTC;
        }
        try {
            if (CommonUtils.canScheduleExactAlarms(context)) {
                alarmManager.setExact(alarmType, timestamp, alarmIntent);
            } else {
                alarmManager.set(alarmType, timestamp, alarmIntent);
            }
        } catch (Throwable e) {
            LwpLog.logErrorWithThrowable("[build_connect] set alarm err ", e);
        }
    }

    /**
     * Backoff state is created on first use and kept, so successive failures share one
     * ReconnectPolicy. Any exception is only logged, and no alarm is then set.
     */
    public static void scheduleConnect(ConnectScheduler scheduler, boolean fast) {
        try {
            if (scheduler.backoff == null) {
                scheduler.backoff = new ReconnectPolicy(scheduler.context);
            }
            int delay = scheduler.backoff.getRetryInterval();
            // Disconnects add jitter of up to 499 ms in the foreground or 9999 ms in the
            // background; a retry interval of 2000 ms in the background gives 2000 to 11999 ms.
            if (fast) {
                int maxJitter = Foreground.getInstance().isForeground ? 500 : 10000;
                delay += scheduler.random.nextInt(maxJitter);
            }
            LwpLog.logInfoFormatted("[build_connect] next connect interval %d", delay);
            long time = (long) delay;
            long timestamp = System.currentTimeMillis() + time;
            scheduler.armAlarm(timestamp, time);
            HeartbeatAlarm heartbeatAlarm = scheduler.heartbeatAlarm;
            if (heartbeatAlarm != null) {
                heartbeatAlarm.scheduleAlarm(timestamp, time);
            }
        } catch (Exception e) {
            LwpLog.logErrorWithThrowable("[build_connect] start err", e);
        }
    }

    /**
     * A connection that is disconnected or busy counts as needing a connect; a null connection
     * never does.
     */
    public boolean shouldConnect() {
        if (this.connection == null) {
            return false;
        }
        boolean disconnected = this.connection.getState() == AbstractLwpClient.ConnectionState2.DISCONNECTED;
        boolean busy = this.connection.isBusy();
        return disconnected || busy;
    }

    /**
     * Runs only once, on the first call with a non-null connection; later calls return at once.
     */
    public synchronized void start() {
        if (started || connection == null) {
            return;
        }
        started = true;
        LwpLog.logInfoFormatted("[build_connect] status %s", connection.getState());
        if (shouldConnect()) {
            taskQueue.submit(new TaskExecutor.Task("keep-alive-start") {
                @Override
                public void run() {
                    // Checked again inside the task because the state may change before the queue
                    // reaches it.
                    if (shouldConnect()) {
                        LwpLog.logInfo("[build_connect] start keepalive & connect");
                        connection.onNetworkChanged(true);
                    }
                }
            });
        }

        try {
            // A failed receiver registration is only logged; the foreground callback below is
            // still added.
            context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } catch (Exception e) {
            LwpLog.logErrorWithThrowable("[build_connect] init network change receiver err", e);
        }

        Foreground.getInstance().addCallback(foregroundListener);
    }

    /**
     * Each connectivity broadcast re-reads the network state on the task queue and hands it to the
     * connection.
     */
    public final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            taskQueue.submit(new TaskExecutor.Task("conn-keep-alive") {
                @Override
                public void run() {
                    NetworkState state = DeviceInfo.resolveNetworkStateFor(context, false, false);
                    boolean isWifi = state.state == NetworkType.WIFI;
                    if (isWifi) {
                        SystemClock.elapsedRealtime();
                    }
                    connection.onEvent(state);
                }
            });
        }
    };

    /**
     * Only the move to the foreground does anything: it triggers a connect if one is still needed
     * when the task runs.
     */
    public final class ForegroundListener implements Foreground.Callback {

        @Override
        public void onBackground() {
        }

        @Override
        public void onForeground() {
            if (shouldConnect()) {
                TaskExecutor.Task task = new TaskExecutor.Task("went-foreground-task") {
                    @Override
                    public void run() {
                        if (shouldConnect()) {
                            connection.onNetworkChanged(true);
                        }
                    }
                };
                taskQueue.submit(task);
            }

        }
    }

    /**
     * Ties connection outcomes to scheduling: success clears backoff and the alarm, while failure
     * or disconnect arms the next attempt.
     */
    public final class ConnectListener extends KeepAliveAdapter {
        @Override
        public void onConnected() {
            LwpLog.logInfo("[build_connect] cancel next connect");
            if (backoff == null) {
                backoff = new ReconnectPolicy(context);
            }
            // Zeroing both counters restarts backoff from its first interval after any successful
            // connect.
            backoff.failureState.failCount = 0;
            backoff.failureState.foregroundFailCount = 0;
            if (alarmManager != null) {
                // AlarmManager.cancel is never called directly on the main thread; from there it
                // is handed to the task queue.
                if (DeviceInfo.isMainThread()) {
                    taskQueue.submit(new CancelAlarmTask(ConnectScheduler.this));
                } else {
                    try {
                        alarmManager.cancel(alarmIntent);
                    } catch (Exception e) {
                        LwpLog.logErrorWithThrowable("[build_connect] alarm cancel err", e);
                    }
                }
            }
        }

        @Override
        public void onError(Exception e) {
            // Failures caused by DestroyCloseException or StopException end here without a retry.
            if (e instanceof LwsConnection.DestroyCloseException || e instanceof Connection.StopException) {
                return;
            }
            LwpLog.logInfo("[build_connect] onConnectFailed, schedule next connect");
            scheduleConnect(ConnectScheduler.this, false);
        }

        @Override
        public void onDisconnectError(Exception e) {
            // Only DestroyCloseException suppresses a retry after a disconnect; other disconnects
            // reschedule with jitter.
            if (e instanceof LwsConnection.DestroyCloseException) {
                return;
            }
            LwpLog.logInfoFormatted("[build_connect] onDisconnected, start next connect %s", e);
            scheduleConnect(ConnectScheduler.this, true);
        }
    }

    /**
     * Receives the alarm broadcast and also serves as the Handler callback; each path cancels the
     * other timer before posting the connect task.
     */
    public final class AlarmReceiver extends BroadcastReceiver implements Runnable {
        public static final String ACTION_CONNECT = "CONNECT_EVENT";

        @Override
        public void onReceive(Context context, Intent intent) {
            // The alarm fired first, so the pending handler callback is dropped.
            handler.removeCallbacks(this);
            TaskExecutor.Task task = new TaskExecutor.Task("build-connect") {
                @Override
                public void run() {
                    if (owner().shouldConnect()) {
                        LwpLog.logInfoFormatted("[build_connect] alarm/handle received from %s & connect", "receiver");
                        connection.close();
                    }
                }
            };
            taskQueue.submit(task);
        }

        @Override
        public void run() {
            // The handler fired first, so the AlarmManager broadcast is cancelled, off the main
            // thread.
            if (alarmManager != null) {
                if (DeviceInfo.isMainThread()) {
                    taskQueue.submit(new CancelAlarmTask(owner()));
                } else {
                    try {
                        alarmManager.cancel(alarmIntent);
                    } catch (Exception e) {
                        LwpLog.logErrorWithThrowable("[build_connect] alarm cancel err", e);
                    }
                }
            }
            TaskExecutor.Task task = new TaskExecutor.Task("build-connect-run") {
                @Override
                public void run() {
                    if (owner().shouldConnect()) {
                        LwpLog.logInfoFormatted("[build_connect] alarm/handle received from %s & connect", "handle");
                        connection.close();
                    }
                }
            };
            taskQueue.submit(task);
        }

        /**
         * Gives the anonymous tasks access to the enclosing scheduler.
         */
        final ConnectScheduler owner() {
            return ConnectScheduler.this;
        }
    }
}
