// Stand-in for the crash reporter SDK: catches uncaught crashes and logs them with the user nick;
// no report server is reached, so every send is told to the listener as failed.
package com.alibaba.motu.crashreporter;

import android.util.Log;

public class MotuCrashReporter {
    private static final MotuCrashReporter INSTANCE = new MotuCrashReporter();
    private volatile String userNick;
    private volatile ICrashReportSendListener listener;
    private boolean enabled;

    public static MotuCrashReporter getInstance() {
        return INSTANCE;
    }

    public void setUserNick(String nick) {
        userNick = nick;
    }

    public synchronized void enable(ICrashReportSendListener sendListener) {
        listener = sendListener;
        if (enabled) {
            return;
        }
        enabled = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                CrashReport report = new CrashReport(thread, throwable, userNick);
                ICrashReportSendListener current = listener;
                if (current != null) {
                    current.beforeSend(report);
                }
                Log.e("MotuCrashReporter", "crash of user " + userNick + " in " + thread.getName(), throwable);
                if (current != null) {
                    current.afterSend(false, report);
                }
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            }
        });
    }
}
