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

    public static boolean isTaskRunnerSafeThreadEnabled() {
        return isFeatureOpen("general", "task_runner_safe_thread_android", true);
    }

    public static boolean enableReleaseCrashNotify() {
        return isFeatureOpen("general", "release_crash_notify_android", false);
    }

    public static void sendRiskToEmas(String type, Throwable throwable) {
        DoraemonLog.outLogError(type, android.util.Log.getStackTraceString(throwable));
    }
}
