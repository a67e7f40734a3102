/*
 * The preference store behind the cloud config switches: one SharedPreferences tag of PrefUtils.
 */
package app.config;

import android.content.SharedPreferences;

import com.alibaba.doraemon.utils.PrefUtils;

public final class ConfigStore {
    private static final ConfigStore INSTANCE = new ConfigStore();

    public static ConfigStore getInstance() {
        return INSTANCE;
    }

    /**
     * The preferences are looked up through PrefUtils under the "cloud_config" tag on every call,
     * not held.
     */
    public static SharedPreferences getPrefs() {
        return PrefUtils.getSharedPreferences("cloud_config");
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return getPrefs().getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after the put sees the new value.
        getPrefs().edit().putBoolean(key, value).apply();
    }
}
