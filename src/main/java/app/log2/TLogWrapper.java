/*
 * Forwards debug, info, warn and error messages to TLog's static methods when that class can be
 * loaded, and drops them silently otherwise. A static probe runs once and stores its result in a
 * shared flag that every method checks before touching any TLog type.
 */
package app.log2;

import com.taobao.tao.log.ITLogController;
import com.taobao.tao.log.LogLevel;
import com.taobao.tao.log.TLog;
import com.taobao.tao.log.TLogInitializer;

public final class TLogWrapper {
    /**
     * Public and not final, so other code can overwrite the probe's result and switch forwarding
     * on or off.
     */
    public static boolean tLogAvailable;

    // TLog is optional; only forward calls when it is on the classpath.
    static {
        try {
            // Only ClassNotFoundException is caught, so an error raised while TLog itself
            // initializes propagates out of this initializer.
            Class.forName("com.taobao.tao.log.TLog");
            tLogAvailable = true;
        } catch (ClassNotFoundException e) {
            tLogAvailable = false;
        }
    }

    public static void debug(String tag, String content) {
        if (tLogAvailable) {
            TLog.logd(tag, content);
        }
    }

    public static void error(String tag, String content) {
        if (tLogAvailable) {
            TLog.loge(tag, content);
        }
    }

    public static void errorWithCause(String tag, String content, Throwable e) {
        if (tLogAvailable) {
            TLog.loge(tag, content, e);
        }
    }

    public static void info(String tag, String content) {
        if (tLogAvailable) {
            TLog.logi(tag, content);
        }
    }

    public static void warn(String tag, String content) {
        if (tLogAvailable) {
            TLog.logw(tag, content);
        }
    }

    public static void warnWithCause(String tag, String content, Throwable e) {
        if (tLogAvailable) {
            TLog.logw(tag, content, e);
        }
    }

    /**
     * A null controller or a null "Analytics" level falls back to LogLevel.L's text. Without TLog
     * it returns the literal "L" so that no TLog class is loaded.
     */
    public static String getAnalyticsLogLevel() {
        if (tLogAvailable) {
            ITLogController controller = TLogInitializer.getTLogControler();
            if (controller != null) {
                LogLevel level = controller.getLogLevel("Analytics");
                if (level != null) {
                    return level.toString();
                }
            }
            return LogLevel.L.toString();
        }
        return "L";
    }
}
