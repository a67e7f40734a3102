/*
 * Log helpers that tag every message "Quabezo", add a module name, and forward it to QNTrace at
 * info, warn, debug or error level. The varargs overloads join their arguments into one string and
 * pass it to the matching single-string overload, which does the forwarding. The class also turns
 * a Throwable into printable stack text and reports whether debug or transfer tracing is on.
 */
package com.obtaren.qwnote.iot.util;

import com.obtaren.qwnote.base.api.QNRuntime;
import com.obtaren.qwnote.base.api.QNTrace;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class QuabezoTraceUtils {

    /**
     * Each argument goes through StringBuilder.append(Object), so a null element becomes "null"
     * and a null array gives an empty message. Example: i("scan", "rssi=", -60) logs "rssi=-60".
     */
    public static void i(String module, Object... msgs) {
        StringBuilder builder = new StringBuilder();
        if (msgs != null) {
            for (Object msg : msgs) {
                builder.append(msg);
            }
        }
        // builder.toString() is a String, so Java picks the more specific (String, String)
        // overload here rather than calling this varargs method again.
        i(module, builder.toString());
    }

    public static void w(String module, Object... msgs) {
        StringBuilder builder = new StringBuilder();
        if (msgs != null) {
            for (Object msg : msgs) {
                builder.append(msg);
            }
        }
        w(module, builder.toString());
    }

    public static void d(String module, Object... msgs) {
        StringBuilder builder = new StringBuilder();
        if (msgs != null) {
            for (Object msg : msgs) {
                builder.append(msg);
            }
        }
        d(module, builder.toString());
    }

    public static void e(String module, Object... msgs) {
        StringBuilder builder = new StringBuilder();
        if (msgs != null) {
            for (Object msg : msgs) {
                builder.append(msg);
            }
        }
        e(module, builder.toString());
    }

    /**
     * All four single-string overloads use the fixed tag "Quabezo", so the module is the only part
     * that varies.
     */
    public static void i(String module, String msg) {
        QNTrace.i("Quabezo", module, msg);
    }

    public static void w(String module, String msg) {
        QNTrace.w("Quabezo", module, msg);
    }

    public static void d(String module, String msg) {
        QNTrace.d("Quabezo", module, msg);
    }

    public static void e(String module, String msg) {
        QNTrace.e("Quabezo", module, msg);
    }

    /**
     * Returns "null" for a null throwable instead of failing. Otherwise it returns the full
     * printed trace with a leading newline, so the trace starts on its own line after any message
     * prefix.
     */
    public static String stackTrace(Throwable throwable) {
        if (throwable == null) {
            return "null";
        }
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return "\n" + writer.toString();
    }

    /**
     * Always false, so debug-only tracing stays off.
     */
    public static boolean enableDebugTrace() {
        return false;
    }

    /**
     * True only when the runtime reports the DEBUG running mode.
     */
    public static boolean enableTransferTrace() {
        return QNRuntime.INSTANCE.getRunningMode() == QNRuntime.RunningMode.DEBUG;
    }

}
