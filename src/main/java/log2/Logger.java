/*
 * Logs info messages to both the Android log and standard output, only while the static enabled
 * flag is true; it starts false.
 */
package log2;

import android.util.Log;

public final class Logger {

    public static final LogSink sink = new LogSink();

    public static boolean enabled = false;

    public static void info(String tag, String msg) {
        // sink is assigned once at class load, so only enabled decides whether anything is
        // written.
        if (!enabled || sink == null) {
            return;
        }
        if (enabled) {
            Log.i(tag, msg);
            System.out.println(tag + ": " + msg);
        }
    }

    public static void info(String tag, String msg, Throwable tr) {
        if (!enabled || sink == null) {
            return;
        }
        if (enabled) {
            Log.i(tag, msg, tr);
            System.out.println(tag + ": " + msg + ": " + tr);
        }
    }
}
