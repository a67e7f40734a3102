/*
 * Process-wide Gaea log callback: one lazily created instance, shared by every caller and tagged
 * "[GAEA-LWP] ".
 */
package app.net2;

import app.lifecycle.Lifecycle;
import com.dingtalk.gaea.jni.GaeaLogInterface;

public final class GaeaLogService implements GaeaLogInterface, Lifecycle {

    public static volatile GaeaLogService instance;

    public Lifecycle.LogTag logger;

    /**
     * The check outside the lock skips locking once the instance exists. The check inside stops
     * two racing callers from building two instances.
     */
    public static GaeaLogService getInstance() {
        if (instance == null) {
            synchronized (GaeaLogService.class) {
                if (instance == null) {
                    instance = new GaeaLogService();
                }
            }
        }
        return instance;
    }

    @Override
    public final Lifecycle.LogTag getLogger() {
        if (logger == null) {
            logger = new LogTag("[GAEA-LWP] ");
        }
        return logger;
    }
}
