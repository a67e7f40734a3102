/*
 * Reads a locally stored dual-channel switch from preferences. GaeaManager passes the result to
 * Gaea when dual channel is supported.
 */
package app.net2;

import app.deviceinfo.DeviceInfo;
import app.logging.LwpLog;

public final class DualChannelSetting {

    public static volatile DualChannelSetting instance;

    public static boolean isEnabled() {
        String key1 = "gaea_local_dual_channel";
        String value1 = DeviceInfo.getPref(key1, "");
        LwpLog.logError("GaeaLocalSettingService getBool: " + key1 + ": " + value1);
        // Only the exact string "1" counts as on, and a missing key reads as empty. The v2 key is
        // read only when the first key is not "1", so either key set to "1" enables the switch.
        if (!"1".equals(value1)) {
            String key2 = "gaea_local_dual_channel_v2";
            String value2 = DeviceInfo.getPref(key2, "");
            LwpLog.logError("GaeaLocalSettingService getBool: " + key2 + ": " + value2);
            return "1".equals(value2);
        }
        return true;
    }

    public static DualChannelSetting getInstance() {
        if (instance == null) {
            synchronized (DualChannelSetting.class) {
                if (instance == null) {
                    instance = new DualChannelSetting();
                }
            }
        }
        return instance;
    }
}
