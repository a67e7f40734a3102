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

    /** Whether every request runs through the request chain (cache, flow control, channel). */
    public static boolean allRequestRunOnChain() {
        return isFeatureOpen("request", "all_request_run_on_chain_android", true);
    }

    /** Whether a Host header that a request adds keeps the URL's port. */
    public static boolean appendPortToHost() {
        return isFeatureOpen("request", "append_port_to_host_android", true);
    }

    /** Whether requests to the app's own hosts carry the login as a Cookie header. */
    public static boolean isAddCookieHeader() {
        return isFeatureOpen("request", "add_cookie_header_android", true);
    }

    /** Whether downloads run while the phone is on a satellite network. */
    public static boolean isDownloadEnableWhenSatelliteNetwork() {
        return isFeatureOpen("request", "download_enable_satellite_android", false);
    }

    /** Whether the auth media URL keeps the query that the URL already has. */
    public static boolean isGetAuthMediaUrlCaseQuery() {
        return isFeatureOpen("request", "auth_media_url_case_query_android", true);
    }

    /** Whether request parameters are appended to the query only for the app's own hosts. */
    public static boolean isHttpRequestAppendQueryForDingtalk() {
        return isFeatureOpen("request", "append_query_for_own_host_android", false);
    }

    /** Whether only requests marked mergeable wait for a running request of the same URL. */
    public static boolean isMergeRequestOptEnable() {
        return isFeatureOpen("request", "merge_request_opt_android", false);
    }

    public static boolean isOkHttpEnable() {
        return isFeatureOpen("request", "okhttp_enable_android", true);
    }

    /** Whether huge LWP picture downloads are taken on their own threads. */
    public static boolean isPicHugeDownloadAsync() {
        return isFeatureOpen("request", "pic_huge_download_async_android", false);
    }

    /** Whether cloning a response uses the second copying routine. */
    public static boolean isRequestResponseOptEnable() {
        return isFeatureOpen("request", "request_response_opt_android", false);
    }

    /** Whether a cached thumbnail must still match the image's modify date. */
    public static boolean isThumbUriCacheValidOpt() {
        return isFeatureOpen("request", "thumb_uri_cache_valid_opt_android", false);
    }

    /** Whether the chain's memory cache answers only keys that it holds. */
    public static boolean memoryCacheFixOnChain() {
        return isFeatureOpen("request", "memory_cache_fix_on_chain_android", true);
    }

    /** Whether a request whose LWP download failed falls back to HTTP only once, off the callback. */
    public static boolean optimizeFallbackToHttpWhenLwpFailed() {
        return isFeatureOpen("request", "optimize_fallback_http_android", true);
    }

    /** Whether an error that the server marks as not to retry stops retries and host degrading. */
    public static boolean remoteErrorIgnoreRetry() {
        return isFeatureOpen("request", "remote_error_ignore_retry_android", true);
    }

    public static boolean requestFlowControlEnable() {
        return isFeatureOpen("request", "request_flow_control_android", false);
    }

    /** Whether a finished request delivers before the requests that waited for it. */
    public static boolean requestLockWhenDeliverFix() {
        return isFeatureOpen("request", "request_lock_when_deliver_fix_android", true);
    }

    public static boolean smartSpeedEnable() {
        return isFeatureOpen("request", "smart_speed_enable_android", false);
    }

    /** Whether a cached thumbnail counts only when it has a body. */
    public static boolean thumbUriCacheOpt() {
        return isFeatureOpen("request", "thumb_uri_cache_opt_android", true);
    }

    public static boolean traceAvatarInfo() {
        return isFeatureOpen("request", "trace_avatar_info_android", false);
    }

    /**
     * Commits a statistic event to CoreStatistic; measures that are not numbers count as 0, and
     * no failure reaches the caller.
     */
    public static void safeStatistic(String module, String point, java.util.HashMap<String, String> dimensions,
                                     java.util.HashMap<String, String> measures) {
        try {
            java.util.HashMap<String, Double> values = new java.util.HashMap<String, Double>();
            for (java.util.Map.Entry<String, String> measure : measures.entrySet()) {
                double value = 0;
                try {
                    value = Double.parseDouble(measure.getValue());
                } catch (NumberFormatException | NullPointerException e) {
                    // not a number: 0
                }
                values.put(measure.getKey(), value);
            }
            com.alibaba.doraemon.stats.CoreStatistic statistic = com.alibaba.doraemon.stats.CoreStatistic.getInstance();
            statistic.register(module, point, new java.util.ArrayList<String>(dimensions.keySet()),
                    new java.util.ArrayList<String>(measures.keySet()));
            statistic.commit(module, point, dimensions, values);
        } catch (RuntimeException e) {
            DoraemonLog.outLogError("DoraemonSwitch", "statistic failed: " + e);
        }
    }
}
