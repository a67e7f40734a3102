/*
 * Cloud config switches read from ConfigStore once and kept in switchCache; a switch turned off at
 * run time (a failed sync v2 start) is put straight into the cache.
 */
package app.config;

import java.util.concurrent.ConcurrentHashMap;

public final class CloudConfigCache {
    public static final ConcurrentHashMap<String, Boolean> switchCache = new ConcurrentHashMap<String, Boolean>();
    public static volatile Boolean cloudVersionEnable;
    public static volatile Boolean didAesCacheEnable;
    public static volatile Boolean openIdGetOptEnabled;

    public static boolean isEnabled(String key) {
        Boolean value = switchCache.get(key);
        if (value == null) {
            value = ConfigStore.getInstance().getBoolean(key, false);
            switchCache.put(key, value);
        }
        return value;
    }

    public static boolean getSyncEnabled() {
        return isEnabled("enabled_sync_v2");
    }

    public static boolean isMultiEnabled() {
        return isEnabled("enabled_sync_v2_multi");
    }

    public static boolean isLastUseV2() {
        return ConfigStore.getInstance().getBoolean("enabled_last_time_sync_v2", false);
    }

    public static boolean isAuthInfoHelperEnabled() {
        return isEnabled("auth_info_helper_enable");
    }

    public static boolean isAckWithoutWait() {
        return isEnabled("sync_ack_without_wait");
    }
}
