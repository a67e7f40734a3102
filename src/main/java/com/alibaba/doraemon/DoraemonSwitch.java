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

    /** Reports a failure to the STATISTICS artifact, if there is one. */
    public static void commitRateFail(String module, String point, String errorCode, String errorMsg) {
        Object statistics = Doraemon.getArtifact("STATISTICS");
        if (statistics instanceof com.alibaba.doraemon.statistics.Statistics) {
            ((com.alibaba.doraemon.statistics.Statistics) statistics).commitRateFail(module, point, errorCode, errorMsg);
        }
    }

    /** The version full-flow records of a business type carry; empty means the default. */
    public static String fullFlowDefaultVersion(String bizType) {
        return getAbKeyString("full_flow_version", bizType, "");
    }

    /**
     * Whether a full flow is left out by sampling: a business type keeps the percentage of keys
     * its "full_flow_sample" value names (all when unset), chosen by the key's hash.
     */
    public static boolean isSampleFilter(String bizType, String key) {
        int percent;
        try {
            percent = Integer.parseInt(getAbKeyString("full_flow_sample", bizType, "100"));
        } catch (NumberFormatException e) {
            percent = 100;
        }
        return Math.abs(String.valueOf(key).hashCode() % 100) >= percent;
    }

    /** Whether the request stack's own DNS sources are asked before the system resolver. */
    public static boolean httpDnsHighPriority() {
        return isFeatureOpen("general", "http_dns_high_priority_android", false);
    }

    /** Whether the Gaea smart DNS is asked when the host app's DNS has no answer. */
    public static boolean gaeaDnsEnable() {
        return isFeatureOpen("general", "gaea_dns_enable_android", true);
    }

    /** Whether the Gaea smart DNS keeps its answers without expiry. */
    public static boolean dnsCacheTtlMax() {
        return isFeatureOpen("general", "dns_cache_ttl_max_android", false);
    }

    /** Milliseconds a Gaea smart DNS lookup may take. */
    public static long getGaeaDnsTimeout(long defaultValue) {
        try {
            return Long.parseLong(getAbKeyString("general", "gaea_dns_timeout_android", String.valueOf(defaultValue)));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static boolean isNetworkMonitorSubTypeOpt() {
        return isFeatureOpen("general", "network_monitor_subtype_opt_android", false);
    }

    public static boolean isEnableNetworkMonitorSubTypeStat() {
        return isFeatureOpen("general", "network_monitor_subtype_stat_android", false);
    }

    public static boolean traceLockOpt() {
        return isFeatureOpen("general", "trace_lock_opt_android", true);
    }

    public static boolean isTraceInfoForceUseWorkThread() {
        return isFeatureOpen("general", "trace_info_force_work_thread_android", false);
    }

    public static boolean isEnableTraceFLHandleThread() {
        return isFeatureOpen("general", "trace_fl_handle_thread_android", true);
    }

    public static boolean isFLDelayCloseOptEnable() {
        return isFeatureOpen("general", "fl_delay_close_opt_android", true);
    }

    public static boolean isLoggerWriteBufferOpt() {
        return isFeatureOpen("general", "logger_write_buffer_opt_android", true);
    }

    public static boolean isTraceFLExecutorMultipleEnable() {
        return isFeatureOpen("general", "trace_fl_executor_multiple_android", false);
    }

    public static boolean isTraceFileLimit() {
        return isFeatureOpen("general", "trace_file_limit_android", true);
    }

    public static boolean isCheckFileLimitAsyc() {
        return isFeatureOpen("general", "check_file_limit_async_android", true);
    }

    public static boolean isEnableMapCategory() {
        return isFeatureOpen("general", "enable_map_category_android", false);
    }

    public static boolean isBitmapRecycleForbidden() {
        return isFeatureOpen("general", "bitmap_recycle_forbidden_android", false);
    }

    public static boolean isEnableInternalImageCache() {
        return isFeatureOpen("general", "enable_internal_image_cache_android", true);
    }

    public static boolean modifyTraceThreadPriority() {
        return isFeatureOpen("general", "modify_trace_thread_priority_android", false);
    }

    public static boolean refactorFileLoggerRootDirCreate() {
        return isFeatureOpen("general", "refactor_file_logger_root_dir_android", true);
    }

    public static boolean isGp() {
        return isFeatureOpen("general", "is_gp_channel_android", false);
    }

    public static boolean isEnableMMKVSpDoubleWrite() {
        return isFeatureOpen("general", "mmkv_sp_double_write_android", false);
    }

    public static boolean isEnableMMKVReplaceMainSP() {
        return isFeatureOpen("general", "mmkv_replace_main_sp_android", false);
    }
}
