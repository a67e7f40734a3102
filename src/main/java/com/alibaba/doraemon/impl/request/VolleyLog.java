/*
 * Error log of the request stack.
 */
package com.alibaba.doraemon.impl.request;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.DoraemonLog;

/**
 * DEBUG is read once, when the class loads, so a later change to the debug mode is not seen here.
 */
public class VolleyLog {
    private static final String TAG = "Volley";
    public static final boolean DEBUG = Doraemon.getDebugMode();

    /**
     * With no arguments the format is logged as it is, so a message holding a '%' never goes
     * through String.format, which could throw on it.
     */
    public static void e(String format, Object... args) {
        DoraemonLog.outLogError(TAG, args.length == 0 ? format : String.format(format, args));
    }

    /**
     * The throwable's full stack trace, as Android's Log renders it, follows the message after a
     * colon.
     */
    public static void e(Throwable throwable, String format, Object... args) {
        DoraemonLog.outLogError(TAG, (args.length == 0 ? format : String.format(format, args))
                + ": " + android.util.Log.getStackTraceString(throwable));
    }
}
