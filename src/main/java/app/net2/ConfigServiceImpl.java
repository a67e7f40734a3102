/*
 * Serves as the config interface for both the Aladdin and Gaea native layers. Its own code only
 * builds one reusable "[GAEA-GRAY] " log tag on first use.
 */
package app.net2;

import app.lifecycle.Lifecycle;
import com.dingtalk.aladdin.jni.ConfigInterfaceOpen;
import com.dingtalk.gaea.GaeaLwp;

public final class ConfigServiceImpl extends GaeaLwp.GaeaConfigInterfaceAdapter implements ConfigInterfaceOpen, Lifecycle {

    public Lifecycle.LogTag logger;

    @Override
    public final Lifecycle.LogTag getLogger() {
        if (logger == null) {
            logger = new LogTag("[GAEA-GRAY] ");
        }
        return logger;
    }
}
