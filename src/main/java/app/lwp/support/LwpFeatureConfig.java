/*
 * Exposes LWP feature switches and tuning values that are read from device preferences through
 * DeviceInfo. Each getter reads its key once, converts the value and caches it in a static field,
 * so later preference changes are not seen for the rest of the process. A Boolean switch is on
 * only when its stored value is exactly "1". The backup-server map parsed from JSON feeds the
 * timeout and membership lookups at the bottom, and both of those go through
 * RetryConfig.RetryRules.
 */
package app.lwp.support;

import android.text.TextUtils;

import app.config3.RetryConfig;
import app.deviceinfo.DeviceInfo;
import app.net2.FeatureGate;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class LwpFeatureConfig {
    /**
     * For each flag that has a getter below, null means that getter has not yet read its
     * preference; volatile makes the cached value visible to other threads.
     */
    public static volatile Boolean firstGaeaBootEnabled;
    public static volatile Boolean routeSaveOptEnabled;
    public static volatile Boolean wifiSsidGettingOpt;
    public static volatile Boolean lwpStateEnabled;
    public static volatile Boolean auxiliarySwitch;
    public static volatile Boolean serverTimeNotifyOptEnable;
    public static volatile Boolean backupRequestV2Enabled;
    /**
     * The cache for getBackupSvrConfig; it is null until a non-empty preference has been parsed,
     * and unlike the flags it is not volatile.
     */
    public static HashMap backupSvrConfig;
    public static volatile Boolean extraSwitch;
    public static volatile Boolean tranIdOptEnabled;
    public static volatile Boolean optionalSwitch;
    public static volatile Boolean quicLongLinkOptEnabled;
    public static HashMap extraConfigMap;
    public static volatile Boolean gaeaLwpReqOptEnabled;
    public static volatile Integer udpChannelRetryTimes;
    public static volatile Boolean reservedSwitch;
    public static volatile Boolean honorLinkTurboSupported;
    public static volatile Boolean honorLinkTurboRegisterOptEnabled;
    public static volatile Boolean gaeaFlowControlSupported;
    public static volatile Boolean secondarySwitch;
    public static volatile Boolean fastConfigFilterEnabled;
    public static volatile Boolean rateLimitCacheEnabled;
    public static volatile Boolean spareSwitch;
    public static volatile Boolean standbySwitch;
    public static volatile Boolean streamRpcCancelLeakFixEnabled;
    public static volatile Boolean netDefaultEndPointsV2Enabled;
    public static volatile Boolean dualChannelEnabled;
    public static volatile Boolean backupSwitch;
    public static volatile Boolean defaultOnSwitch = Boolean.TRUE;
    /**
     * Caches that the connection classes fill lazily from their own preference reads.
     */
    public static volatile Boolean netRouteFlag;
    public static volatile Boolean masterStatusFixEnabled;
    public static volatile Boolean vipScheduleOpt;
    public static volatile Boolean serverTimeUpdateTimeoutOpt;
    public static HashMap quicRpcOptions;

    /**
     * Parses the lwp_backup_svr_config JSON object into a map from key to RetryConfig and caches
     * that map. An empty or absent preference leaves the cache null, so the preference is read
     * again on every call until it holds text. A key whose value is not a JSON object is skipped:
     * for {"a":{...},"b":5} only "a" is kept.
     */
    public static Map<String, RetryConfig> getBackupSvrConfig() {
        if (backupSvrConfig == null) {
            String configText = DeviceInfo.getPrefDirect("lwp_backup_svr_config", "");
            HashMap configs = null;
            if (!TextUtils.isEmpty(configText)) {
                if (!TextUtils.isEmpty(configText)) {
                    try {
                        // The map is created before parsing, so a malformed string still caches a
                        // non-null map that is empty or holds the entries parsed before the error,
                        // and parsing is not tried again.
                        configs = new HashMap();
                        JSONObject json = new JSONObject(configText);
                        Iterator keys = json.keys();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            JSONObject configJson = json.optJSONObject(key);
                            if (configJson != null) {
                                configs.put(key, RetryConfig.RetryRules.parse(configJson));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            backupSvrConfig = configs;
        }
        return backupSvrConfig;
    }

    /**
     * Returns the UDP channel retry count, with "5" used when the key is unset. A stored "3" gives
     * 3, and a value that is not an integer, such as "abc", is cached as 0.
     */
    public static int getUdpChannelRetryTimes() {
        if (udpChannelRetryTimes == null) {
            String retryText = DeviceInfo.getPrefDirect("lwp_gaea_backup_udp_channel_retry_times", "5");
            if (!TextUtils.isEmpty(retryText)) {
                int retryTimes = 0;
                if (!TextUtils.isEmpty(retryText)) {
                    try {
                        retryTimes = Integer.parseInt(retryText);
                    } catch (NumberFormatException e) {
                    }
                }
                udpChannelRetryTimes = Integer.valueOf(retryTimes);
            }
        }
        return udpChannelRetryTimes == null ? 0 : udpChannelRetryTimes.intValue();
    }

    public static boolean isBackupRequestV2Enabled() {
        if (backupRequestV2Enabled == null) {
            // The switch is off unless the stored text is exactly "1", so "true" or " 1" both
            // count as off.
            backupRequestV2Enabled = ConfigValueMatcher.isConfigValueEqual("lwp_backup_request_v2", "0", "1");
        }
        return backupRequestV2Enabled.booleanValue();
    }

    public static boolean isFastConfigFilterEnabled() {
        if (fastConfigFilterEnabled == null) {
            fastConfigFilterEnabled = ConfigValueMatcher.isConfigValueEqual("fast_config_filter_enable", "0", "1");
        }
        return fastConfigFilterEnabled.booleanValue();
    }

    /**
     * Unlike the other switches, this one defaults to "1", so it is on unless the preference holds
     * some other value.
     */
    public static boolean isFirstGaeaBootEnabled() {
        if (firstGaeaBootEnabled == null) {
            firstGaeaBootEnabled = ConfigValueMatcher.isConfigValueEqual("lwp_first_gaea_boot_enable", "1", "1");
        }
        return firstGaeaBootEnabled.booleanValue();
    }

    public static boolean isGaeaFlowControlSupported() {
        if (gaeaFlowControlSupported == null) {
            gaeaFlowControlSupported = ConfigValueMatcher.isConfigValueEqual("gaea_flow_control_support", "0", "1");
        }
        return gaeaFlowControlSupported.booleanValue();
    }

    public static boolean isGaeaLwpReqOptEnabled() {
        if (gaeaLwpReqOptEnabled == null) {
            gaeaLwpReqOptEnabled = ConfigValueMatcher.isConfigValueEqual("lwp_gaea_lwp_req_opt", "0", "1");
        }
        return gaeaLwpReqOptEnabled.booleanValue();
    }

    public static boolean isRateLimitCacheEnabled() {
        if (rateLimitCacheEnabled == null) {
            rateLimitCacheEnabled = ConfigValueMatcher.isConfigValueEqual("rate_limit_cache_enable", "0", "1");
        }
        return rateLimitCacheEnabled.booleanValue();
    }

    /**
     * The result is not cached: every call checks that the current connection is a LongLinkConnection
     * and that FeatureGate reports ready, and both must hold.
     */
    public static boolean isLwpChannelActive() {
        return (LogOptions.getInstance().getConnection() instanceof com.selrovel.protocol.android.lwp.LongLinkConnection) && FeatureGate.isReady();
    }

    public static boolean isHonorLinkTurboRegisterOptEnabled() {
        if (honorLinkTurboRegisterOptEnabled == null) {
            honorLinkTurboRegisterOptEnabled = ConfigValueMatcher.isConfigValueEqual("honor_link_turbo_register_opt", "0", "1");
        }
        return honorLinkTurboRegisterOptEnabled.booleanValue();
    }

    public static boolean isHonorLinkTurboSupported() {
        if (honorLinkTurboSupported == null) {
            honorLinkTurboSupported = ConfigValueMatcher.isConfigValueEqual("lwp_honor_link_turbo_support", "0", "1");
        }
        return honorLinkTurboSupported.booleanValue();
    }

    /**
     * The result is true when either the original key or the v2 dual-channel key is "1". Both keys
     * are read once and folded into one cached value.
     */
    public static boolean isDualChannelEnabled() {
        if (dualChannelEnabled == null) {
            String dualChannel = DeviceInfo.getPrefDirect("lwp_dual_channel_enable", "0");
            String dualChannelV2 = DeviceInfo.getPrefDirect("lwp_dual_channel_v2_enable", "0");
            dualChannelEnabled = Boolean.valueOf("1".equals(dualChannel) || "1".equals(dualChannelV2));
        }
        return dualChannelEnabled.booleanValue();
    }

    public static boolean isLwpStateEnabled() {
        if (lwpStateEnabled == null) {
            lwpStateEnabled = ConfigValueMatcher.isConfigValueEqual("lwp_state", "0", "1");
        }
        return lwpStateEnabled.booleanValue();
    }

    public static boolean isNetDefaultEndPointsV2Enabled() {
        if (netDefaultEndPointsV2Enabled == null) {
            netDefaultEndPointsV2Enabled = ConfigValueMatcher.isConfigValueEqual("net_default_end_points_v2_enable", "0", "1");
        }
        return netDefaultEndPointsV2Enabled.booleanValue();
    }

    public static boolean isQuicLongLinkOptEnabled() {
        if (quicLongLinkOptEnabled == null) {
            quicLongLinkOptEnabled = ConfigValueMatcher.isConfigValueEqual("lwp_quic_long_link_opt", "0", "1");
        }
        return quicLongLinkOptEnabled.booleanValue();
    }

    /**
     * This is the only switch set up under a class-level lock with a second null check, so its
     * preference is read at most once, even when first callers arrive concurrently.
     */
    public static boolean isRouteSaveOptEnabled() {
        if (routeSaveOptEnabled == null) {
            synchronized (LwpFeatureConfig.class) {
                if (routeSaveOptEnabled == null) {
                    routeSaveOptEnabled = Boolean.valueOf("1".equals(DeviceInfo.getPrefDirect("lwp_route_save_opt", "0")));
                }
            }
        }
        return routeSaveOptEnabled.booleanValue();
    }

    public static boolean isStreamRpcCancelLeakFixEnabled() {
        if (streamRpcCancelLeakFixEnabled == null) {
            streamRpcCancelLeakFixEnabled = ConfigValueMatcher.isConfigValueEqual("stream_rpc_cancel_leak_fix", "0", "1");
        }
        return streamRpcCancelLeakFixEnabled.booleanValue();
    }

    public static boolean isTranIdOptEnabled() {
        if (tranIdOptEnabled == null) {
            tranIdOptEnabled = ConfigValueMatcher.isConfigValueEqual("lwp_tran_id_opt", "0", "1");
        }
        return tranIdOptEnabled.booleanValue();
    }

    /**
     * Returns the timeout that RetryRules gives for the key. It falls back to 1000 for an empty
     * key, a null map, a negative result or any exception. For example, a getTimeout result of -1
     * yields 1000, and a result of 300 yields 300.
     */
    public static long getBackupSvrTimeout(String path) {
        long result = 1000;
        if (TextUtils.isEmpty(path)) {
            return result;
        }
        try {
            // This call fills the cached field, and the next line reads that field directly.
            if (getBackupSvrConfig() != null) {
                long timeout = RetryConfig.RetryRules.getTimeout(path, backupSvrConfig);
                if (timeout >= 0) {
                    result = timeout;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reports whether RetryRules enables the key in the backup-server map. An empty key, an absent
     * map or any exception gives false.
     */
    public static boolean isInBackupSvrConfig(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        try {
            Map<String, RetryConfig> backupSvrConfig = getBackupSvrConfig();
            if (backupSvrConfig != null) {
                return RetryConfig.RetryRules.isEnabledFor(path, backupSvrConfig);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
