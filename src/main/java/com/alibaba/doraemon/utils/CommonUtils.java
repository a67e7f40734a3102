package com.alibaba.doraemon.utils;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import com.alibaba.doraemon.Doraemon;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class CommonUtils {
    private static final StringBuilder sDebugLog = new StringBuilder();

    public static String getAppendString(Object... parts) {
        return StringUtils.getAppendString(parts);
    }

    public static String getStackMsg(Throwable e) {
        return Log.getStackTraceString(e);
    }

    /** The map as a JSON object text, e.g. response headers stored beside cached data. */
    public static String map2JSONString(Map<String, String> map) {
        return map == null ? "{}" : new org.json.JSONObject(map).toString();
    }

    public static String getAllStackMsg() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<java.lang.Thread, StackTraceElement[]> entry : java.lang.Thread.getAllStackTraces().entrySet()) {
            sb.append(entry.getKey().getName()).append('\n');
            for (StackTraceElement element : entry.getValue()) {
                sb.append("\tat ").append(element).append('\n');
            }
        }
        return sb.toString();
    }

    public static void printStackTrace(String tag, Throwable e) {
        Log.e(tag, getStackMsg(e));
    }

    public static void printDebugLogToFile(String log) {
        synchronized (sDebugLog) {
            sDebugLog.append(log).append('\n');
        }
    }

    /** Appends the buffered debug lines to doraemon_debug.log in the app's files dir. */
    public static void flushDebugLogToFile() {
        Context context = Doraemon.getContext();
        synchronized (sDebugLog) {
            if (context == null || sDebugLog.length() == 0) {
                return;
            }
            try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), "doraemon_debug.log"), true)) {
                writer.write(sDebugLog.toString());
                sDebugLog.setLength(0);
            } catch (IOException e) {
                printStackTrace("CommonUtils", e);
            }
        }
    }

    public static int getTargetSdkVersion(Context context) {
        return context.getApplicationInfo().targetSdkVersion;
    }

    public static boolean isTarget30FeatureEnable(Context context) {
        return Build.VERSION.SDK_INT >= 30 && getTargetSdkVersion(context) >= 30;
    }

    public static int getApplicationUid(Context context) {
        return context.getApplicationInfo().uid;
    }

    public static boolean canScheduleExactAlarms(Context context) {
        if (Build.VERSION.SDK_INT < 31) {
            return true;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        return alarmManager != null && alarmManager.canScheduleExactAlarms();
    }

    public static void throwExceptionIfInMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("must not run in the main thread");
        }
    }

    public static String getDateStringWithMillis(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(time));
    }
}
