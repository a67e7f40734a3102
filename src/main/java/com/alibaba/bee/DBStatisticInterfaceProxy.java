/*
 * Passes trace lines, events and alarms on to the statistics interface set on it; while none is
 * set they go to logcat under tag BeeDb, traces at info level and events and alarms at warning
 * level.
 */
package com.alibaba.bee;

import android.util.Log;

import java.util.Map;

/** Forwards to the set interface, or writes to the log while none is set. */
public class DBStatisticInterfaceProxy implements DBStatisticInterface {
    private static final String TAG = "BeeDb";
    private volatile DBStatisticInterface mInterface;

    public void setDBStatisticInterface(DBStatisticInterface statisticInterface) {
        mInterface = statisticInterface;
    }

    @Override
    public void trace(String module, String tag, String msg) {
        // Reading the volatile field into a local once keeps the check and the call on the same
        // object even if setDBStatisticInterface runs at the same time.
        DBStatisticInterface statistic = mInterface;
        if (statistic != null) {
            statistic.trace(module, tag, msg);
        } else {
            Log.i(TAG, module + " " + tag + " " + msg);
        }
    }

    @Override
    public void customEvent(String event, Map<String, String> values) {
        DBStatisticInterface statistic = mInterface;
        if (statistic != null) {
            statistic.customEvent(event, values);
        } else {
            Log.w(TAG, event + " " + values);
        }
    }

    @Override
    public void alarm(boolean error, Map<String, Object> values) {
        DBStatisticInterface statistic = mInterface;
        if (statistic != null) {
            statistic.alarm(error, values);
        } else {
            // The log fallback drops the error flag; only the values map is written.
            Log.w(TAG, "alarm " + values);
        }
    }
}
