/*
 * Process-wide Gaea i18n callback, created once on demand and handed to Gaea during
 * GaeaManager.init.
 */
package app.net2;

import app.lifecycle.Lifecycle;
import com.dingtalk.gaea.jni.GaeaI18nInterface;

public final class I18nService implements GaeaI18nInterface, Lifecycle {

    public static volatile I18nService instance;

    public Lifecycle.LogTag logger;

    /**
     * Double-checked locking on the volatile instance gives every caller the same object, even
     * when the first calls race.
     */
    public static I18nService getInstance() {
        if (instance == null) {
            synchronized (I18nService.class) {
                if (instance == null) {
                    instance = new I18nService();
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
