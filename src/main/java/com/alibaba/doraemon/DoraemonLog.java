/*
 * Thin wrappers over android.util.Log; d and outLogDebug print only in MODE_DEBUG, while every
 * other method always prints.
 */
package com.alibaba.doraemon;

import android.util.Log;

public class DoraemonLog {
    public static void d(String tag, String msg) {
        if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }

    public static void outLogDebug(String tag, String msg) {
        // Going through d gives it the same debug-mode gate.
        d(tag, msg);
    }

    public static void outLogError(String tag, String msg) {
        Log.e(tag, msg);
    }
}
