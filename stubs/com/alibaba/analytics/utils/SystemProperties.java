/* Stand-in for the analytics SDK's system property reader: reads android.os.SystemProperties by reflection. */
package com.alibaba.analytics.utils;

public final class SystemProperties {
    public static String get(String key, String defaultValue) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            return (String) c.getMethod("get", String.class, String.class).invoke(null, key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
