package com.alibaba.doraemon;

public class DoraemonSwitch {
    private static IDoraemonSwitchProvider sProvider;

    public static IDoraemonSwitchProvider getDoraemonSwitchProvider() {
        return sProvider;
    }

    public static boolean isFeatureOpen(String group, String key, boolean defaultValue) {
        IDoraemonSwitchProvider provider = sProvider;
        return provider == null ? defaultValue : provider.isFeatureOpen(group, key, defaultValue);
    }

    public static String getAbKeyString(String group, String key, String defaultValue) {
        IDoraemonSwitchProvider provider = sProvider;
        return provider == null ? defaultValue : provider.getAbKeyString(group, key, defaultValue);
    }
}
