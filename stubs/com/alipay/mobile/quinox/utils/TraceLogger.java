// Stand-in for the mPaaS framework's logger: writes to logcat.
package com.alipay.mobile.quinox.utils;

import android.util.Log;

public class TraceLogger {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void w(String tag, Throwable t) {
        Log.w(tag, t);
    }
}
