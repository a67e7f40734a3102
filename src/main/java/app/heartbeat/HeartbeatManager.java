/*
 * Schedules and sends keep-alive pings on a connection, using an AlarmManager broadcast and a
 * main-thread Handler callback as two timers that both land on one PingReceiver. start() registers
 * the receiver, posts it to the handler and arms the alarm. When either timer fires, the receiver
 * asks HeartbeatState.getNextDelay() whether to ping now, wait, or skip, and then either
 * reschedules through start() or calls handlePing(). PingResultListener receives ping outcomes and
 * feeds them through nextInterval() and recordResult(), which adapt the interval kept in the
 * shared stats object, then re-arms both timers. keepAlive gates every path, and stop() tears down
 * receivers, alarms and listeners.
 */
package app.heartbeat;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.deviceinfo.DeviceInfo;
import app.logging.LwpLog;
import netmonitor.NetworkType;
import app.scheduler.TaskExecutor;

import com.alibaba.doraemon.utils.CommonUtils;
import com.alibaba.doraemon.utils.PendingIntentUtils;
import com.selrovel.protocol.android.Foreground;
import com.selrovel.protocol.android.lwp.Connection;
import com.selrovel.protocol.android.lwp.LwpConnection;
import com.selrovel.protocol.android.lws.LwsConnection;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public final class HeartbeatManager {

    /**
     * Broadcast for the "HEART_BEAT" action, created once in the constructor; the same instance is
     * used to set and to cancel the alarm, so a cancel always matches what was set.
     */
    public final PendingIntent alarmIntent;

    public final AlarmManager alarmManager;

    /**
     * Count of consecutive ping failures; onIdle uses it so the first failure triggers one
     * immediate retry ping and the next one reports a timeout to the connection.
     */
    public final AtomicInteger pingFailures = new AtomicInteger();

    public final Handler mainHandler;

    public final TaskExecutor executor;

    public final LwpConnection connection;

    public final Context appContext;

    public final HeartbeatState state;

    public HeartbeatAlarm alarmScheduler;

    public PingReceiver receiver;

    public HeartbeatListener listener;

    /**
     * Master switch read by start(), the receiver and the handler callback; when it is false,
     * start() returns early and any timer that fires calls stop() instead of pinging.
     */
    public volatile boolean keepAlive = false;

    /**
     * Set by handlePing for heartbeat pings and taken and cleared by the result callbacks under
     * the manager's lock, so onFinish reschedules only after a result that answers a heartbeat
     * ping.
     */
    public boolean pingPending = false;

    /**
     * Elapsed-realtime of the last handlePing call, where 0 means no ping yet; several paths treat
     * a ping less than 5 or 20 seconds ago as recent.
     */
    public long lastPingTime;

    /**
     * When true, start() always uses the non-waking RTC alarm type and skips the random wake
     * decision.
     */
    public boolean exactAlarmRequested = false;

    /**
     * Elapsed-realtime reference for the 45-second cycle in getNextDelay, where 0 counts as no
     * previous ping; stop() resets it to 0.
     */
    public volatile long lastForegroundPing = 0;

    public final ForegroundListener foregroundListener;

    public interface HeartbeatListener {

        /** 发出心跳 ping 时回调 */
        default void onConnecting() {}
    }

    public abstract class StateBase {


    }

    /**
     * Decides from the last ping times how long to wait before the next ping, and records ping
     * results into the shared stats object.
     */
    public final class HeartbeatState extends BaseState {

        /**
         * Elapsed-realtime at which nextInterval expects the next heartbeat; stop() clears it to
         * 0, and the foreground listener reads 0 as nothing scheduled.
         */
        public long nextTriggerTime;

        public HeartbeatState(boolean sensitive) {
            super(0);
            // Reads appContext through getContext, so the state must be built after appContext is
            // assigned in the outer constructor.
            stats = ForegroundHeartbeatManager.getInstance(getContext(HeartbeatManager.this), sensitive);
        }

        public final HeartbeatManager getOwner() {
            return HeartbeatManager.this;
        }

        /**
         * @return 下次 ping 的延迟，0 表示立即 ping，-1 表示不 ping
         */
        public final long getNextDelay() {
            long now = SystemClock.elapsedRealtime();
            long diff = now - lastPingTime;
            // Any ping in the last 5 seconds suppresses this one (returns -1), so the alarm and
            // the handler callback, which both fire for one schedule, produce a single ping.
            if (lastPingTime != 0 && diff < 5000) {
                return -1;
            }
            long delay;
            // While the Foreground.getInstance().isForeground flag is set, pings follow a 45-second cycle measured from
            // lastForegroundPing: 30 s since it gives max(45000 - 30000, 5000) = 15000 ms, and 50
            // s or no prior ping gives 0.
            if (Foreground.getInstance().isForeground) {
                delay = 45000;
                if (lastForegroundPing > 0 && (now - lastForegroundPing) >= delay
                        || lastForegroundPing == 0) {
                    delay = 0;
                } else {
                    delay = Math.max(delay - (now - lastForegroundPing), 5000);
                }
            } else {
                // Otherwise a ping within the last 20 s is deferred until the predicted interval
                // has passed, never by less than 20 s: a 210000 ms interval with 50 s elapsed
                // gives 160000 ms. With no ping in the last 20 s the delay is 0, meaning ping now.
                if (lastPingTime != 0 && now - lastPingTime < 20000) {
                    long interval = 20000L;
                    if (stats != null) {
                        int predicted = 45000;
                        // Interval choice is 210000 with no current stats entry, the network
                        // default while fewer than 3 successes have been counted, and otherwise
                        // the learned interval; the choice is stored in currentInterval so
                        // recordResult and the receiver's doze check can compare against it.
                        if (stats.state == null) {
                            predicted = 210000;
                        } else {
                            if (!Foreground.getInstance().isForeground) {
                                if (stats.lastCount < 3) {
                                    predicted = HeartbeatManager2.getDefaultInterval(stats.state.network);
                                } else {
                                    predicted = stats.state.interval;
                                }
                            }
                            stats.currentInterval = predicted;
                        }
                        interval = predicted;
                    }
                    delay = Math.max(interval - (now - lastPingTime), 20000);
                } else {
                    delay = 0;
                }
            }
            return delay;
        }

        /**
         * 记录当前心跳结果，若达到调整条件自动调整预估时间
         *
         * @param result 此次心跳结果
         * @return 此次心跳是否成功
         */
        public final boolean recordResult(int result) {
            // Only a result of 1 is a success; the disconnect path passes -2, and nextInterval
            // passes the status from scheduleHeartBeat, either 1 or -1.
            boolean success = false;
            if (stats != null) {
                success = result == 1;
                if (success) {
                    stats.lastCount++;
                }
                // Until more than 3 successes have been counted, results only raise the counter
                // and never change the interval.
                if (stats.lastCount <= 3) {
                    LwpLog.logInfoFormatted("[heartbeat] success count <= %d", 3);
                } else {
                    int usedInterval = stats.currentInterval;
                    // Adjusts only when the wait just used (currentInterval) equals the current
                    // learned interval, so pings timed by a default or foreground interval do not
                    // train the predictor.
                    if (usedInterval == stats.state.interval) {
                        if (success) {
                            stats.onHeartbeatSuccess();
                        } else {
                            HeartbeatManager2.HeartbeatState current = stats.state;
                            // A failure adds to the streak only while probing above baseInterval
                            // or when the current interval is marked best.
                            if (current.interval > current.baseInterval || current.isBest) {
                                current.failStreak++;
                            }
                            int interval = HeartbeatManager2.getDefaultInterval(current.network);
                            String networkType = stats.getNetworkTag(stats.state.network);
                            LwpLog.logInfoFormatted("[heartbeat] fail interval %d network type %s", stats.state.interval, networkType);
                            current = stats.state;
                            // After two counted failures, a best interval is dropped and
                            // everything resets to the network default, with retryCount saved
                            // first when wifiFlag was set. Otherwise the interval falls back to
                            // baseInterval if it is lower, or else to the default. It goes
                            // straight to the default when failCounter is at least 2 and exceeds
                            // twice successCounter: failCounter 5 with successCounter 2 gives 5 >
                            // 4.
                            if (current.failStreak >= 2) {
                                if (current.isBest) {
                                    if (current.wifiFlag) {
                                        current.retryCount++;
                                        networkType = networkType + "_";
                                        stats.saveInterval(stats.state.retryCount, networkType);
                                    }
                                    current = stats.state;
                                    current.wifiFlag = false;
                                    current.isBest = false;
                                    current.failStreak = 0;
                                    current.successStreak = -1;
                                    current.baseInterval = interval;
                                    current.interval = interval;
                                } else {
                                    if (stats.failCounter < 2 || stats.failCounter <= stats.successCounter * 2) {
                                        if (current.baseInterval < current.interval) {
                                            current.interval = current.baseInterval;
                                        } else {
                                            current.interval = interval;
                                        }
                                    } else {
                                        current.interval = interval;
                                    }
                                }
                            }
                            int newInterval = stats.state.interval;
                        }
                    }
                }
            }
            return success;
        }
    }

    /**
     * Carries the stats object shared by getNextDelay, recordResult, nextInterval, the receiver's
     * doze check and stop().
     */
    public abstract class BaseState extends StateBase {

        public ForegroundHeartbeatManager stats;

        public BaseState() {
        }

        public BaseState(int unused) {
            this();
        }
    }

    /**
     * Listeners are registered on the connection and on Foreground before state is assigned, so
     * callbacks arriving during construction find state null and must check it.
     */
    public HeartbeatManager(Context context, PendingIntent repeatIntent,
                            LwpConnection connection, TaskExecutor executor, PendingIntent finalOneOffIntent, boolean sensitive) {
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mainHandler = new Handler(Looper.getMainLooper());
        appContext = context.getApplicationContext();

        Intent intent = new Intent("HEART_BEAT");

        // From API level 34, when the app also targets it, the broadcast is limited to this
        // package, matching the not-exported receiver registration in start().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
            CommonUtils.getTargetSdkVersion(context) >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            intent.setPackage(context.getPackageName());
        }

        alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntentUtils.addMutableFlags(0, false));

        initAlarm(sensitive, context, repeatIntent, finalOneOffIntent);

        PingResultListener softListener = new PingResultListener();
        connection.addListener(softListener);

        foregroundListener = new ForegroundListener();
        Foreground.getInstance().addCallback(foregroundListener);

        this.connection = connection;
        this.executor = executor;

        this.state = new HeartbeatState(sensitive);

    }

    /**
     * The secondary HeartbeatAlarm exists only in sensitive mode; every user checks alarmScheduler
     * for null.
     */
    public final void initAlarm(boolean sensitive, Context context, PendingIntent repeatIntent, PendingIntent finalOneOffIntent) {
        if (sensitive) {
            alarmScheduler = new HeartbeatAlarm(context, repeatIntent, finalOneOffIntent);
        }
    }

    /**
     * Records the result first, so the learned interval already reflects this ping, and then picks
     * the next wait. It returns 300000 when state is null, 210000 with no current stats entry,
     * 45000 while Foreground.getInstance().isForeground is set, the network default until 3 successes, and the learned
     * interval otherwise. The choice goes into currentInterval, and nextTriggerTime is set from it.
     */
    public final int nextInterval(int status) {
        int interval = 300000;
        if (state != null) {
            boolean success = state.recordResult(status);
            ForegroundHeartbeatManager stats = state.stats;
            if (stats.state == null) {
                interval = 210000;
            } else {
                if (Foreground.getInstance().isForeground) {
                    interval = 45000;
                } else if (stats.lastCount < 3) {
                    interval = HeartbeatManager2.getDefaultInterval(stats.state.network);
                } else {
                    interval = stats.state.interval;
                }
                stats.currentInterval = interval;
            }
            // A success removes one entry from the front of stats.intervals, if there is one.
            if (success) {
                int[] adjustment;
                if (stats.intervals.size() == 0) {
                    adjustment = null;
                } else {
                    adjustment = stats.intervals.remove(0);
                }
                if (adjustment != null && listener != null) {
                    int oldInterval = adjustment[0];
                    int newInterval = adjustment[1];
                }
            }

            state.nextTriggerTime = SystemClock.elapsedRealtime() + interval;
        }
        return interval;
    }

    /**
     * Each teardown step has its own try, so one failure does not skip the rest. receiver is both
     * a registered broadcast receiver and a posted handler Runnable, so it is unregistered and
     * removed from the handler.
     */
    public final void stop() {
        try {
            if (receiver != null) {
                LwpLog.logInfoFormatted("[heartbeat] stop keep-alive %s", receiver);
                try {
                    appContext.unregisterReceiver(receiver);
                    mainHandler.removeCallbacks(receiver);
                } catch (Exception e) {
                    LwpLog.logErrorWithThrowable("[heartbeat] unregister receiver err", e);
                }
            }

            cancelAlarm();

            HeartbeatAlarm alarm = alarmScheduler;
            if (null != alarm) {
                PendingIntent repeat = alarm.repeatingIntent;
                if (repeat != null) {
                    try {
                        alarm.alarmManager.cancel(repeat);
                    } catch (Exception e) {
                        LwpLog.logErrorWithThrowable("[heartbeat] cancel alarm err", e);
                    }
                }
                PendingIntent oneOff = alarm.oneShotIntent;
                if (oneOff != null) {
                    try {
                        alarm.alarmManager.cancel(oneOff);
                    } catch (Throwable e) {
                        LwpLog.logErrorWithThrowable("[heartbeat] cancel alarm2 err", e);
                    }
                }
            }

            // Drops the foreground listener added in the constructor, so foreground switches no
            // longer trigger pings.
            Foreground.getInstance().callbacks.remove(foregroundListener);

            if (null != state) {
                HeartbeatManager2 stats = state.stats;
                if (stats != null) {
                    Context context = stats.context;
                    if (context != null) {
                        HeartbeatManager2.NetworkChangeReceiver networkReceiver = stats.networkReceiver;
                        if (networkReceiver != null) {
                            try {
                                context.unregisterReceiver(networkReceiver);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            stats.networkReceiver = null;
                        }
                    }
                }
                // Zero tells the foreground listener that no heartbeat is scheduled.
                state.nextTriggerTime = 0;
            }

            // Clearing receiver makes the next start() register a fresh receiver instead of only
            // reposting.
            receiver = null;
            lastForegroundPing = 0;
        } catch (Exception e) {
            LwpLog.logInfoFormatted("[heartbeat] stop keep-alive exp %s", e.getMessage());
        }
    }

    /**
     * pingPending is set under the same lock the result callbacks use. lastPingTime is stamped
     * before the ping, so the 5-second debounce in getNextDelay also covers a timer firing while
     * the ping is in flight.
     */
    public final void handlePing(int delay, boolean heartbeat) {
        synchronized (this) {
            if (pingPending == false && heartbeat) {
                pingPending = true;
            }
        }

        lastPingTime = SystemClock.elapsedRealtime();
        // Calls connection.isIdle(delay) when keepAlive is set, and otherwise getRequest(), which pings with the default timeout.
        if (keepAlive) {
            connection.isIdle(delay);
        } else {
            connection.getRequest();
        }
        if (heartbeat && this.listener != null) {
            this.listener.onConnecting();
        }
    }

    /**
     * @param triggerAt 触发时间
     * @param interval  间隔，同时用于主线程定时器
     */
    public final synchronized void start(final long triggerAt, long interval) {
        if (!keepAlive) {
            LwpLog.logWarn("[heartbeat]] keep-alive is false");
            return;
        }
        if (receiver == null) {
            receiver = new PingReceiver();

            final IntentFilter filter = new IntentFilter();
            filter.addAction("HEART_BEAT");
            filter.addAction("LWP_ACTION_NETWORK_PING");
            try {
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                  CommonUtils.getTargetSdkVersion(appContext) >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                  appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
              } else {
                  appContext.registerReceiver(receiver, filter);
              }

                LwpLog.logInfoFormatted("[heartbeat]] reg receiver %s", receiver);
            } catch (Throwable e) {
                LwpLog.logErrorWithThrowable("[heartbeat]] reg receiver err", e);
            }
        } else {
            // An existing receiver only has its earlier handler post removed, so exactly one post
            // stays queued.
            mainHandler.removeCallbacks(receiver);
        }

        mainHandler.postAtTime(receiver, SystemClock.uptimeMillis() + interval);

        cancelAlarm();

        // 后台时按概率决定是否唤醒设备
        final int type;
        // A waking alarm is used only when no exact alarm was requested and the random draw in
        // shouldPing passes; otherwise RTC fires only once the device is awake.
        if (!exactAlarmRequested && KeepAliveUtils.shouldPing(interval)) {
            type = AlarmManager.RTC_WAKEUP;
        } else {
            type = AlarmManager.RTC;
            LwpLog.logInfo("[heartbeat] next alarm RTC");
        }
        try {
            // setExact is used only when the app may schedule exact alarms; otherwise the inexact
            // set is used.
            if (CommonUtils.canScheduleExactAlarms(appContext)) {
                alarmManager.setExact(type, triggerAt, alarmIntent);
            } else {
                alarmManager.set(type, triggerAt, alarmIntent);
            }
        } catch (Throwable t) {
            LwpLog.logErrorWithThrowable("[heartbeat] set alarm err", t);
        }

        /*
        记录设置定时器的时间
         */
        if (state != null && state.stats != null) {
            // The receiver measures time from this stamp against currentInterval to tell whether
            // the alarm arrived late.
            state.stats.lastForegroundTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * On the main thread the cancel is handed to the executor; on other threads it runs inline.
     */
    public final void cancelAlarm() {
        if (this.alarmManager == null) {
            return;
        }

        if (DeviceInfo.isMainThread()) {
            this.executor.execute(new TaskExecutor.Task("cancel-alarm") {
                @Override
                public final void run() {
                    try {
                        alarmManager.cancel(alarmIntent);
                    } catch (Exception e) {
                        LwpLog.logErrorWithThrowable("[heartbeat] alarm cancel err", e);
                    }
                }
            });
        } else {
            try {
                alarmManager.cancel(alarmIntent);
            } catch (Exception e) {
                LwpLog.logErrorWithThrowable("[heartbeat] alarm cancel err", e);
            }
        }
    }

    /**
     * Acts as the broadcast receiver for both alarm actions and as the handler Runnable; both
     * entry points re-check getNextDelay on the executor before pinging.
     */
    public final class PingReceiver extends BroadcastReceiver implements Runnable {

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (!keepAlive) {
                LwpLog.logInfo("[heartbeat] keep-alive has stop for receiver");
                stop();
                return;
            }

            // Doze check in the background on a network other than WIFI or NONE. If the alarm came
            // 60 s or more away from currentInterval, failCounter rises and successCounter drops
            // (floor 0); otherwise the reverse. For example, currentInterval 210000 and a 290000 ms
            // gap differ by 80000, which counts as late. These counters steer the fallback in
            // recordResult.
            if (null != state && null != state.stats && !Foreground.getInstance().isForeground
                    && state.stats.lastForegroundTime > 0) {
                NetworkType type = DeviceInfo.resolveNetworkStateFor(state.stats.context, true, true).state;
                if (type != NetworkType.WIFI && type != NetworkType.NONE) {
                    long elapsed = SystemClock.elapsedRealtime() - state.stats.lastForegroundTime;
                    long diff = Math.abs(elapsed - state.stats.currentInterval);
                    if (diff >= 60000) {
                        LwpLog.logInfoFormatted("[heartbeat] doze count +1 %d > %d", elapsed, state.stats.currentInterval);
                        state.stats.failCounter++;
                        state.stats.successCounter = Math.max(state.stats.successCounter - 1, 0);
                    } else {
                        LwpLog.logInfoFormatted("[heartbeat] normal count +1 %d,%d", elapsed, state.stats.currentInterval);
                        state.stats.successCounter++;
                        state.stats.failCounter = Math.max(state.stats.failCounter - 1, 0);
                    }
                    // Clearing the stamp means one alarm is counted once.
                    state.stats.lastForegroundTime = 0;
                }
            }

            // Removes the pending handler post, so the backup timer does not fire again for this
            // schedule.
            mainHandler.removeCallbacks(this);
            // A LWP_ACTION_NETWORK_PING broadcast pings with heartbeat false, so it sets no
            // pingPending and its success does not reschedule through onFinish.
            final boolean networkPing = intent != null && "LWP_ACTION_NETWORK_PING".equals(intent.getAction());
            executor.execute(new TaskExecutor.Task("lws-keep-alive") {
                @Override
                public final void run() {
                    HeartbeatState current = state;
                    if (current != null) {
                        long delay = current.getNextDelay();
                        // A positive delay reschedules, a negative one skips, and zero or a null
                        // state pings now.
                        if (delay > 0) {
                            LwpLog.logInfoFormatted("[heartbeat] alarm/handle receiver delay %d", delay);
                            scheduleNext(delay);
                            return;
                        }
                        if (delay < 0) {
                            LwpLog.logInfo("[heartbeat] alarm/handle receiver no ping");
                            return;
                        }
                    }

                    if (networkPing) {
                        LwpLog.logInfoFormatted("[heartbeat] alarm/handle received from %s & ping", "receiver");
                        try {
                            getManager().handlePing(5000, false);
                        } catch (Exception e) {
                            LwpLog.logErrorWithThrowable("[heartbeat] alarm/handle ping exp ", e);
                        }
                    } else {
                        LwpLog.logInfoFormatted("[heartbeat] alarm/handle received from %s & ping", "receiver");
                        try {
                            getManager().handlePing(0, true);
                        } catch (Exception e) {
                            LwpLog.logErrorWithThrowable("[heartbeat] alarm/handle ping exp ", e);
                        }
                    }
                }
            });
        }

        @Override
        public final void run() {
            if (!keepAlive) {
                LwpLog.logInfo("[heartbeat] keep-alive has stop for handle");
                stop();
                return;
            }

            // The handler path cancels the pending alarm first, so the alarm does not trigger a
            // second check.
            cancelAlarm();
            executor.execute(new TaskExecutor.Task("lws-keep-alive-run") {
                @Override
                public final void run() {
                    HeartbeatState current = state;
                    if (current != null) {
                        long delay = current.getNextDelay();
                        if (delay > 0) {
                            LwpLog.logInfoFormatted("[heartbeat] alarm/handle handle delay %d", delay);
                            scheduleNext(delay);
                            return;
                        }
                        if (delay < 0) {
                            LwpLog.logInfo("[heartbeat] alarm/handle handle no ping");
                            return;
                        }
                    }

                    LwpLog.logInfoFormatted("[heartbeat] alarm/handle received from %s & ping", "handle");
                    try {
                        getManager().handlePing(0, true);
                    } catch (Exception e) {
                        LwpLog.logErrorWithThrowable("[heartbeat] alarm/handle ping exp ", e);
                    }
                }
            });
        }

        /**
         * Converts the delay into a wall-clock trigger for start() and for the optional secondary
         * alarm; nothing is scheduled unless keepAlive is set.
         */
        private void scheduleNext(long delay) {
            if (delay > 0) {
                if (keepAlive) {
                    final long nextTriggerTime = System.currentTimeMillis() + delay;
                    getManager().start(nextTriggerTime, delay);
                    if (null != alarmScheduler) {
                        alarmScheduler.scheduleAlarm(nextTriggerTime, delay);
                    }
                    return;
                }
            }
            LwpLog.logWarn("[heartbeat] keep-alive has stop");
        }

        final HeartbeatManager getManager() {
            return HeartbeatManager.this;
        }
    }

    /**
     * Receives connection events; only disconnect, ping failure and ping success act, and the
     * other callbacks are empty.
     */
    public final class PingResultListener implements LwpConnection.LwpConnectionListener {

        @Override
        public final void onClosed(Connection connection, Throwable e) {
            LwpLog.logInfo("[heartbeat] Connection disconnect");
            if (state != null) {
                // A disconnect counts as a failed result for the predictor, but nothing is
                // rescheduled.
                state.recordResult(-2);
            }
        }

        // ping 失败
        @Override
        public final void onPingTimeout() {

            LwpLog.logInfo("[heartbeat] Ping failed");

            // Takes and clears pingPending atomically, so a heartbeat ping is answered by only one
            // callback.
            boolean mayRetry;
            synchronized (HeartbeatManager.this) {
                mayRetry = pingPending;
                pingPending = false;
            }

            if (keepAlive) {
                scheduleHeartBeat(-1);
            }

            // With no earlier failure, the ping is retried at once and keeps its heartbeat flag;
            // if that retry also fails, the counter is reset and a PingTimeOutException goes to
            // connection.close.
            if (pingFailures.get() > 0) {
                pingFailures.set(0);
                HeartbeatManager.this.connection.close(new LwsConnection.PingTimeOutException());
            } else {
                handlePing(0, mayRetry);
                pingFailures.incrementAndGet();
            }
        }

        // ping 成功
        @Override
        public final void onPong() {

            // Only a result that answers a heartbeat ping reschedules; any success clears the
            // failure count.
            boolean clearRetries;
            synchronized (HeartbeatManager.this) {
                clearRetries = pingPending;
                pingPending = false;
            }

            if (clearRetries) {
                if (keepAlive) {
                    scheduleHeartBeat(1);
                }
            }
            pingFailures.set(0);
        }

        @Override
        public final void onStart(Connection connection) {
        }

        @Override
        public final void onError(Connection connection, Throwable e) {
        }

        @Override
        public final void onMessage(Connection connection, ByteBuffer buffer) {
        }

        @Override
        public final void onStop(Connection connection) {
        }

        @Override
        public final void onOpen(Connection connection) {
        }

        @Override
        public final void onPubKeyMissing(Connection connection) {
        }

        @Override
        public final void onPubKeyInvalid(Connection connection) {
        }

        @Override
        public final void onHelloSent() {
        }

        /**
         * Runs the result through nextInterval, then arms both timers with the same wall-clock
         * trigger; errors are logged and nothing is rescheduled.
         */
        private void scheduleHeartBeat(int status) {
            try {
                // 获取下次心跳时间设置alarm和定时器
                long delay = nextInterval(status);
                LwpLog.logInfoFormatted("[heartbeat] next heartbeat interval %d", delay);
                final long nextTriggerTime = System.currentTimeMillis() + delay;
                start(nextTriggerTime, delay);
                if (alarmScheduler != null) {
                    alarmScheduler.scheduleAlarm(nextTriggerTime, delay);
                }
            } catch (Exception e) {
                LwpLog.logErrorWithThrowable("[heartbeat]] start error", e);
            }
        }
    }

    public final class ForegroundListener implements Foreground.Callback {

        // 切到前台
        @Override
        public final void onForeground() {
            // state can still be null here because this listener is registered before the
            // constructor assigns state.
            if (state == null) {
                return;
            }

            long delay;
            final long now = SystemClock.elapsedRealtime();
            // With no ping in the last 20 s, pings at once. Otherwise it pings only when the next
            // heartbeat is at least 45 s away, waiting until 20 s after the last ping and at least
            // 5 s: a ping 8 s ago gives max(20000 - 8000, 5000) = 12000 ms.
            if (lastPingTime == 0 || (now - lastPingTime) >= 20000) {
                delay = 0;
            } else {
                if (state.stats == null) {
                    return;
                } else if (state.nextTriggerTime <= 0 || (state.nextTriggerTime - now) < 45000) {
                    return;
                }

                long interval = 20000;
                delay = Math.max((lastPingTime + interval) - now, 5000);
            }

            final TaskExecutor.Task task = new ForegroundPingTask(state);
            if (delay > 0) {
                task.delayMillis = delay;
            }
            LwpLog.logInfoFormatted("[heartbeat] foreground ping for sensitive : %d ", delay);

            executor.execute(task);
        }

        // 切到后台
        @Override
        public final void onBackground() {
        }
    }

    /**
     * Gives the inner HeartbeatState constructor access to the application context.
     */
    public static Context getContext(HeartbeatManager manager) {
        return manager.appContext;
    }
}
