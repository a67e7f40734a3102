/*
 * Schedules the keep-alive wakeup that follows each reconnect attempt. ConnectScheduler passes the
 * wall-clock time and delay of its next connect alarm, and scheduleAlarm turns them into a ping
 * time about five to six minutes later. With a one-shot intent it sets a single alarm that may
 * fire while the device is idle; without one it sets a repeating alarm on the repeating intent.
 * Nothing is scheduled when the repeating intent is null, even if a one-shot intent exists.
 */
package app.heartbeat;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;

import app.logging.LwpLog;
import com.alibaba.doraemon.utils.CommonUtils;
import com.selrovel.protocol.android.Foreground;

import java.util.Random;

public final class HeartbeatAlarm {

    public final PendingIntent repeatingIntent;     // 重复定时唤醒
    public final PendingIntent oneShotIntent;          // 一次性定时唤醒
    public final Random random;
    public final Context context;
    public final AlarmManager alarmManager;

    public HeartbeatAlarm(Context context, PendingIntent repeatingIntent, PendingIntent oneShotIntent) {
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        this.context = context.getApplicationContext();
        this.repeatingIntent = repeatingIntent;
        this.oneShotIntent = oneShotIntent;
        this.random = new Random();
    }

    public final void scheduleAlarm(long pingAlarmTimestamp, long delay) {
        if (repeatingIntent == null) {
            return;
        }
        int alarmType;
        // In the foreground RTC is used, which does not wake a sleeping device; in the background
        // RTC_WAKEUP is used.
        if (Foreground.getInstance().isForeground) {
            alarmType = AlarmManager.RTC;
        } else {
            alarmType = AlarmManager.RTC_WAKEUP;
        }
        // A random 300000 to 349999 ms. Delays under five minutes are replaced by it, so a 1000 ms
        // delay gives an interval near 300000 ms, while a 600000 ms delay is kept as is.
        long heartbeatInterval = (long) (5 * 60 * 1000 + random.nextInt(50000));
        long interval = delay;
        if (delay < 5 * 60 * 1000) {
            interval = heartbeatInterval;
        }
        long now = System.currentTimeMillis();
        long pingTime = pingAlarmTimestamp + heartbeatInterval;
        try {
            Foreground foreground = Foreground.getInstance();
            long sinceBackground = foreground.lastBackgroundTime <= 0L
                    ? 0L : SystemClock.elapsedRealtime() - foreground.lastBackgroundTime;
            long heartInterval = Foreground.getInstance().hasChanged ? 650000L : 210000L;
            // 距离 lastBackgroundTime 未超过间隔时，推迟到间隔结束之后
            if (sinceBackground < heartInterval && Foreground.getInstance().hasChanged) {
                Foreground current = Foreground.getInstance();
                long elapsed = current.lastBackgroundTime <= 0L
                        ? 0L : SystemClock.elapsedRealtime() - current.lastBackgroundTime;
                if (elapsed > 0) {
                    long background = (Foreground.getInstance().hasChanged ? 650000L : 210000L) + now - elapsed;
                    pingTime = Math.max(background, pingTime);
                }
            }
            if (oneShotIntent != null) {
                KeepAliveUtils.pingCount = 1;
                // For short delays the one-shot alarm is also kept at least one interval after
                // now.
                if (delay < 5 * 60 * 1000) {
                    long minPingTime = interval + now;
                    pingTime = Math.max(minPingTime, pingTime);
                }
                if (CommonUtils.canScheduleExactAlarms(context)) {
                    alarmManager.setExactAndAllowWhileIdle(alarmType, pingTime, oneShotIntent);
                } else {
                    alarmManager.setAndAllowWhileIdle(alarmType, pingTime, oneShotIntent);
                }
            } else {
                KeepAliveUtils.pingCount = 0;
                alarmManager.setRepeating(alarmType, pingTime, interval, repeatingIntent);
                return;
            }
        } catch (Throwable t) {
            LwpLog.logErrorWithThrowable("[heartbeat] setExactAndAllowWhileIdle err", t);
        } finally {
            // This runs on every path, including the early return after setRepeating and after an
            // exception, and logs how many ms after now the ping is set.
            LwpLog.logInfoFormatted("app-live alarm after %d", pingTime - now);
        }
    }

}
