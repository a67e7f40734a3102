/*
 * Builds the Gaea connection configuration once per process and starts the native Gaea layer with
 * it. init takes identity from the resolver headers and file and backup tuning from fixed values
 * and feature flags. It wires the log, i18n, config, token, trace and proxy services around
 * gaeaLwp.init, then starts Aladdin with the same app key and hands its service handle to Gaea.
 * started, mainConnected and ready hold the state that isReady and isEnabled report afterwards.
 */
package app.net2;

import com.dingtalk.aladdin.AladdinNative;
import com.dingtalk.gaea.GaeaLwp;
import com.dingtalk.gaea.jni.ConfigBackupChannel;
import com.dingtalk.gaea.jni.ConfigBackupSetting;
import com.dingtalk.gaea.jni.ConfigFileDownload;
import com.dingtalk.gaea.jni.ConfigFileSetting;
import com.dingtalk.gaea.jni.ConfigFileUpload;
import com.dingtalk.gaea.jni.ConfigInitFlag;
import com.dingtalk.gaea.jni.GaeaAladdinService;
import com.dingtalk.gaea.jni.GaeaConfig;

import app.deviceinfo.DeviceInfo;
import app.headers.HeaderBuilder;
import app.config3.FlowControlConfig;
import app.lwp.support.LwpFeatureConfig;
import app.logging.LwpLog;
import connection.ResolverConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class GaeaManager {

    public static volatile GaeaManager instance;

    public GaeaLwp gaeaLwp;
    /**
     * Built in init from the same config and header builder used for the Gaea headers.
     */
    public TokenService tokenDelegate;
    /**
     * Flipped by compareAndSet at the top of init, before any work, so only one call ever proceeds
     * and a failure partway through is not retried.
     */
    public final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * True only after an init with flag ALL or MAIN, where a null flag counts as ALL.
     */
    public boolean mainConnected = false;
    /**
     * Starts true and turns false only when the headers carry a device id that is empty or a
     * placeholder. With no headers at all, it stays true.
     */
    public boolean ready = true;

    /**
     * Needs both a started init and the main-connection flag, so a BACKUP-only init yields false.
     */
    public final boolean isReady() {
        if (!started.get()) {
            return false;
        }
        return mainConnected;
    }

    /**
     * Example: immediate true gives backupDelay 0, and false gives 1000. A configured retry count
     * of 3 stays 3, while 0 or a negative count becomes -1, as do timeout and retryInterval.
     */
    public static ConfigBackupSetting buildBackupSetting(boolean immediate) {
        ConfigBackupSetting setting = new ConfigBackupSetting();
        setting.backupDelay = immediate ? 0 : 1000;

        setting.udpChannel = new ConfigBackupChannel();
        setting.udpChannel.timeout = -1;
        setting.udpChannel.retryInterval = -1;
        int retryTimes = LwpFeatureConfig.getUdpChannelRetryTimes();
        setting.udpChannel.retryTimes = retryTimes > 0 ? retryTimes : -1;

        return setting;
    }

    public static GaeaManager getInstance() {
        if (instance == null) {
            synchronized (GaeaManager.class) {
                if (instance == null) {
                    instance = new GaeaManager();
                }
            }
        }
        return instance;
    }

    /**
     * Does nothing until init has created gaeaLwp.
     */
    public final void registerAll() {
        GaeaLwp lwp = gaeaLwp;
        if (lwp != null) {
            lwp.register("*");
        }
    }

    public final void init(ResolverConfig config, ConfigInitFlag initFlag) {
        // A null config returns before started is set, so a later call with a config can still
        // start.
        if (config == null) {
            return;
        }
        if (!started.compareAndSet(false, true)) {
            return;
        }

        this.gaeaLwp = GaeaLwp.create();

        GaeaConfig gaeaConfig = new GaeaConfig();
        gaeaConfig.appBoostrapInitOpt = true;
        gaeaConfig.masterConnectionDisableOpt = true;
        gaeaConfig.initFlag = initFlag != null ? initFlag : ConfigInitFlag.FLAG_INIT_ALL;
        gaeaConfig.cacheAbsPath = DeviceInfo.getLwpDir();
        gaeaConfig.defaultMainAddr = "lws://lws.imhub.example:443";
        gaeaConfig.defaultDomain = "lws.imhub.example";
        gaeaConfig.smartHeartbeatEnable = true;
        gaeaConfig.rpcTimeoutHeartbeatDetect = true;

        HeaderBuilder headerBuilder = new HeaderBuilder(config, true);
        // The same headerBuilder is later given to TokenService. When the headers are empty,
        // appKey stays null, so AladdinManager falls back to the config's own app-key header.
        HashMap<String, String> headers = headerBuilder.getHeaders();
        String appKey = null;
        if (!headers.isEmpty()) {
            appKey = headers.get("app-key");
            gaeaConfig.appKey = appKey;
            gaeaConfig.deviceId = headers.get("did");
            if (DeviceInfo.isEmptyOrPlaceholder(gaeaConfig.deviceId)) {
                ready = false;
            }
        }

        // Only a BACKUP flag makes the backup start with no delay.
        boolean immediateBackup = initFlag == ConfigInitFlag.FLAG_INIT_BACKUP;
        gaeaConfig.backupSetting = buildBackupSetting(immediateBackup);

        gaeaConfig.fileSetting = new ConfigFileSetting();
        // Values are in milliseconds and bytes: 300000 ms idle, huge files from 10485760 bytes,
        // 120000 ms per download fragment and 180000 ms per upload fragment.
        gaeaConfig.fileSetting.maxIdleTimeout = 5 * 60 * 1000;
        gaeaConfig.fileSetting.hugeFileSize = 10 * 1024 * 1024;
        gaeaConfig.fileSetting.downloadSetting = new ConfigFileDownload();
        gaeaConfig.fileSetting.downloadSetting.fragTimeout = 2 * 60 * 1000;
        gaeaConfig.fileSetting.downloadSetting.connPoolSize = 4;
        gaeaConfig.fileSetting.downloadSetting.hugeConnPoolSize = 3;
        gaeaConfig.fileSetting.uploadSetting = new ConfigFileUpload();
        gaeaConfig.fileSetting.uploadSetting.fragTimeout = 3 * 60 * 1000;
        gaeaConfig.fileSetting.uploadSetting.ciTimeout = 3 * 60 * 1000;
        gaeaConfig.fileSetting.uploadSetting.fragRetryTimes = 5;
        gaeaConfig.fileSetting.uploadSetting.connPoolSize = 4;
        gaeaConfig.fileSetting.uploadSetting.hugeConnPoolSize = 3;
        gaeaConfig.endPoints = new ArrayList<>();
        gaeaConfig.configExtInfo = new HashMap<>();

        // Separate switch directories per process, matching the split AladdinManager uses for its
        // storage root.
        String switchDir = DeviceInfo.isMainProcess() ? "switches" : "switches_push";
        gaeaConfig.configExtInfo.put("key_gaea_cold_switch_path_root",
                DeviceInfo.getCacheDir(switchDir));

        gaeaConfig.configExtInfo.put("key_gray_create_bootstrap_safely", "1");
        gaeaConfig.configExtInfo.put("key_gray_use_performance_idle_check", "1");
        gaeaConfig.configExtInfo.put("key_gray_auth_token_getting_opt", "1");

        // Read once and reused below, so the ext key and the fast-config service always agree
        // within one init.
        boolean fastConfigFilter = LwpFeatureConfig.isFastConfigFilterEnabled();
        if (fastConfigFilter) {
            gaeaConfig.configExtInfo.put("key_gaea_disable_filter_opt", "1");
        }

        if (LwpFeatureConfig.isRateLimitCacheEnabled()) {
            gaeaConfig.configExtInfo.put("key_gaea_enable_rate_limit_cache", "1");
        }

        LwpLog.logInfoFormatted(
                "Init did: %s , backup setting: %s, file setting: %s, proxy: %s",
                ready ? "1" : "0",
                gaeaConfig.backupSetting.toString(),
                gaeaConfig.fileSetting.toString(),
                gaeaConfig.proxyInfo != null ? gaeaConfig.proxyInfo.toString() : "null");

        this.tokenDelegate = new TokenService(config, headerBuilder);

        // Log, i18n and bifrost config are set before gaeaLwp.init; the token, config, trace and
        // proxy services are set after it.
        gaeaLwp.setLogService(GaeaLogService.getInstance());
        gaeaLwp.setI18nService(I18nService.getInstance());
        gaeaLwp.setBifrostConfig(new ConfigServiceImpl());

        gaeaLwp.init(DeviceInfo.getContext(), gaeaConfig);

        gaeaLwp.setTokenService(tokenDelegate);
        gaeaLwp.setConfigService(new ConfigServiceImpl());
        gaeaLwp.setTraceService(new TraceService());
        gaeaLwp.setProxyService(new ProxyInfoService(config));

        if (fastConfigFilter) {
            gaeaLwp.setFastConfigService(new FastConfigUpdater(config));
        }

        if (LwpFeatureConfig.isDualChannelEnabled()) {
            gaeaLwp.updateDualChannelSetting(DualChannelSetting.getInstance().isEnabled());
        }

        // Starts Aladdin only if it has not been started yet. This must run before the handle is
        // read below.
        AladdinManager.getInstance().initWithAppKey(appKey, config);

        AladdinNative aladdinNative = AladdinManager.getInstance().getAladdin();
        if (aladdinNative != null) {
            // With the first-boot flag on, any non-zero handle is accepted; otherwise only a
            // positive one is. For example, -5 passes only when the flag is on.
            boolean aladdinReady = LwpFeatureConfig.isFirstGaeaBootEnabled()
                    ? aladdinNative.getAladdinServiceHandle() != 0
                    : aladdinNative.getAladdinServiceHandle() > 0;
            if (aladdinReady) {
                long handle = aladdinNative.getAladdinServiceHandle();
                gaeaLwp.setAladdinService(new GaeaAladdinService(handle));
            }
        }

        if (LwpFeatureConfig.isGaeaFlowControlSupported()) {
            HashMap<String, FlowControlConfig.LimitState> limits = FlowControlConfig.buildLimits();
            if (!limits.isEmpty()) {
                for (Map.Entry<String, FlowControlConfig.LimitState> entry : limits.entrySet()) {
                    FlowControlConfig.LimitState state = entry.getValue();
                    // Null states are skipped. Each entry passes its remaining count and whether
                    // it is not limited.
                    if (state != null) {
                        gaeaLwp.setUriLimit(entry.getKey(), state.remaining, !state.limited);
                    }
                }
            }
        }

        if (gaeaConfig.initFlag == ConfigInitFlag.FLAG_INIT_ALL
                || gaeaConfig.initFlag == ConfigInitFlag.FLAG_INIT_MAIN) {
            this.mainConnected = true;
        }
    }

    public final GaeaLwp getGaeaLwp() {
        return gaeaLwp;
    }

    public final boolean isEnabled() {
        return ready;
    }
}
