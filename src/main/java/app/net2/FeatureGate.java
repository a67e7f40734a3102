/*
 * Reports ready only when the default flag and the first-boot flag are both on and no recent reset
 * happened.
 */
package app.net2;

import app.lwp.support.LwpFeatureConfig;
import net.jallevan.ResetTimeChecker;

public final class FeatureGate {

    public static boolean isReady() {
        return LwpFeatureConfig.defaultOnSwitch
                && LwpFeatureConfig.isFirstGaeaBootEnabled()
                && !ResetTimeChecker.isRecentlyReset();
    }
}
