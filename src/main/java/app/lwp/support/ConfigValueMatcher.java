/*
 * Reports whether a device preference, read with a fallback default, exactly equals an expected
 * string.
 */
package app.lwp.support;

import app.deviceinfo.DeviceInfo;

public final class ConfigValueMatcher {
    public static Boolean isConfigValueEqual(String key, String defaultValue, String expected) {
        return Boolean.valueOf(expected.equals(DeviceInfo.getPrefDirect(key, defaultValue)));
    }
}
