/*
 * Supplies the connection settings that a ResolverConfig asks for: header maps, query parameters,
 * a fixed vhost, lifecycle callbacks and the sync-context bytes for the request body. The
 * constructor reads a trace token from the manifest meta-data and records a "sy" flag in the
 * shared SettingsRegistry. getExtensions starts from getCustomHeaders and then replaces only its "ua"
 * entry with a second user-agent format. The app key is read in two ways. The main process caches
 * it in the static SettingsRegistry.label, and other processes read the manifest again on every
 * call. getBody chooses a context source from the process type and the SyncServiceV2 state, and it
 * can reuse a short-lived cached context.
 */
package app.sync;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.common.AppInfo;
import app.config.CloudConfigCache;
import app.config.ConfigStore;
import app.config.ConfigManager;
import app.core.SettingsRegistry;
import codec.JsonCodec;
import app.report.TraceHelper;
import app.sync.base.SyncCursor;
import app.sync.model.SyncService2;
import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.utils.StringUtils;
import com.alibaba.wukong.idl.sync.models.SyncContextModel;
import com.selrovel.protocol.android.Foreground;
import connection.ResolverConfig;
import sync.SyncUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class RequestHeaderProvider extends ResolverConfig {
    /**
     * Holds the "wk.traceToken" manifest meta-data value, or null if it is absent or the lookup
     * fails. It is URL-encoded into the "trace" header on every getCustomHeaders call.
     */
    public String traceToken;
    /**
     * Used for every package-manager lookup and for the local heartbeat broadcast in onPause.
     */
    public final Context context;

    public RequestHeaderProvider(Context ctx) {
        this.context = ctx;
        // Runs from the constructor, so traceToken is already set before any header map is built.
        init();
    }

    public final void init() {
        try {
            Context ctx = this.context;
            String token;
            try {
                // PackageManager.GET_META_DATA fills metaData. If the app has
                // no meta-data bundle, metaData is null and the resulting NullPointerException is
                // caught below. A missing key simply yields null.
                token = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA).metaData
                        .getString("wk.traceToken");
            } catch (Exception e) {
                e.printStackTrace();
                token = null;
            }
            this.traceToken = token;
        } catch (Exception e) {
        }
        // Stores 10 when the cloud config reports the V2 flag, otherwise 9.
        int flag = CloudConfigCache.getSyncEnabled() ? 10 : 9;
        // Locking on SettingsRegistry.class makes the map update and the reset of the cached
        // summary happen together.
        synchronized (SettingsRegistry.class) {
            // The literal "sy" is never empty, so this branch always runs.
            if (!TextUtils.isEmpty("sy")) {
                SettingsRegistry.values.put("sy", flag);
                SettingsRegistry.summary = null;
            }
        }
    }

    @Override
    public final Map getExtensions() {
        // Every custom header (did, app-key, trace, wv, tz and so on) is carried over, and only
        // "ua" is overwritten below.
        Map<String, String> customHeaders = this.getCustomHeaders();
        String language = Locale.getDefault().toString();
        StringBuilder uaBuffer = new StringBuilder();
        // The parts are OS release, encoded model, encoded brand, locale, an app tag, the app
        // version, SDK version 1.0 and the locale again. Example: "D/1.0
        // Android/13;Model+X;Brand;en_US App/... AppVer/1.2.3 SDKVer/1.0 lang/en_US".
        uaBuffer.append("D/1.0 ").append("Android/").append(Build.VERSION.RELEASE).append(";");
        String model = Build.MODEL;
        if (model != null) {
            try {
                // URL-encoding stops spaces or separators in the device name from breaking the
                // semicolon-delimited format. For example, "Model X" becomes "Model+X".
                model = URLEncoder.encode(model, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            // A null model is appended by StringBuilder as the text "null".
            model = null;
        }
        uaBuffer.append(model).append(";");
        String brand = Build.BRAND;
        if (brand != null) {
            try {
                brand = URLEncoder.encode(brand, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            brand = null;
        }
        uaBuffer.append(brand).append(";");
        uaBuffer.append(language).append(" ").append("App/DingTalk ").append("AppVer/");
        // The version name is cached in the static AppInfo field and fetched from the
        // PackageManager only while it is empty. If the lookup fails, the field keeps its previous
        // value.
        if (TextUtils.isEmpty(AppInfo.versionName)) {
            try {
                AppInfo.versionName = this.context.getPackageManager()
                        .getPackageInfo(this.context.getPackageName(), 0).versionName;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        uaBuffer.append(AppInfo.versionName);
        uaBuffer.append(" SDKVer/").append("1.0");
        uaBuffer.append(" lang/").append(language);
        if (!TextUtils.isEmpty(null)) {
            throw null;
        }
        String ua = uaBuffer.toString();
        customHeaders.put("ua", ua);
        return customHeaders;
    }

    @Override
    public final Map<String, String> getDefaultParams() {
        HashMap<String, String> params = new HashMap<>();
        // The cursor's toString form becomes the "sync" parameter. The parameter is omitted
        // entirely when the channel has no cursor.
        SyncCursor syncCursor = SyncService2.getInstance().syncChannel.getCursor();
        if (syncCursor != null) {
            params.put("sync", syncCursor.toString());
        }
        String appStat;
        // The value is "1" only when Foreground.getInstance() is non-null and isInBackground() returns true.
        // Otherwise it is "0".
        if (Foreground.getInstance() != null && Foreground.getInstance().isInBackground()) {
            appStat = String.valueOf(1);
        } else {
            appStat = "0";
        }
        // appStat is always "1" or "0" here, so "app-stat" is always added.
        if (!TextUtils.isEmpty(appStat)) {
            params.put("app-stat", appStat);
        }
        return params;
    }

    @Override
    public final Map<String, String> getParams() {
        HashMap<String, String> params = new HashMap<>();
        String appKey;
        // In the main process the manifest is read only while SettingsRegistry.label is empty, and
        // the result is shared through that static field. Other processes read the manifest on
        // each call and cache nothing. A failed lookup puts a null "appkey" value into the map,
        // which HashMap allows.
        if (Doraemon.isMainProcess()) {
            if (TextUtils.isEmpty(SettingsRegistry.label)) {
                try {
                    appKey = this.context.getPackageManager()
                            .getApplicationInfo(this.context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("wk.appKey");
                } catch (Exception e) {
                    e.printStackTrace();
                    appKey = null;
                }
                SettingsRegistry.label = appKey;
            }
            appKey = SettingsRegistry.label;
        } else {
            appKey = null;
            try {
                appKey = this.context.getPackageManager()
                        .getApplicationInfo(this.context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("wk.appKey");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        params.put("appkey", appKey);
        return params;
    }

    @Override
    public final String getToken() {
        AuthService.ensureInit();
        throw null;
    }

    @Override
    public final String getVhost() {
        // Always the constant "WK".
        return "WK";
    }

    public final List<String> getExcludedPaths() {
        // Arrays.asList returns a fixed-size list backed by the array, so callers cannot add or
        // remove entries.
        return Arrays.asList(new String[]{"/r/OAuthI/refreshToken", "/r/OAuthI/login", "/r/OAuthI/sendLoginSms", "/r/OAuthI/alogin"});
    }

    @Override
    public final Map<String, String> getCustomHeaders() {
        HashMap<String, String> customHeaders = new HashMap<>();
        Context ctx = this.context;
        String locale = Locale.getDefault().toString();
        StringBuilder stringBuilder = new StringBuilder();
        // The format is "Android/<release> (<brand> <model>;<locale>) App/<version>", for example
        // "Android/13 (Brand Model+X;en_US) App/1.2.3". Brand and model are URL-encoded just as in
        // getExtras.
        stringBuilder.append("Android/").append(Build.VERSION.RELEASE).append(" (");
        String model;
        // TextUtils.isEmpty(null) is true, so the brand-and-model branch is always taken and the
        // else branch never runs.
        if (TextUtils.isEmpty(null)) {
            String brand = Build.BRAND;
            if (brand != null) {
                try {
                    brand = URLEncoder.encode(brand, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                brand = null;
            }
            stringBuilder.append(brand).append(" ");
            model = Build.MODEL;
            if (model != null) {
                try {
                    model = URLEncoder.encode(model, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                model = null;
            }
        } else {
            model = null;
        }
        stringBuilder.append(model).append(";").append(locale).append(") ");
        stringBuilder.append("App/");
        if (TextUtils.isEmpty(AppInfo.versionName)) {
            try {
                AppInfo.versionName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        stringBuilder.append(AppInfo.versionName);
        if (!TextUtils.isEmpty(null)) {
            stringBuilder.append(" null");
        }
        customHeaders.put("ua", stringBuilder.toString());
        // The id starts as "" so the finally block always has a string to log. getDid has no catch
        // here, so an exception from it still propagates out of this method after the trace is
        // written.
        String did = "";
        try {
            did = DidProvider.getDid(this.context);
        } finally {
            TraceHelper.traceInfoSpan("WKManager", StringUtils.getAppendString("getDeviceId ", did), "base");
        }
        customHeaders.put("did", did);
        String appKey;
        // This is the same app-key resolution as in getParams, but the result is stored under
        // "app-key" instead of "appkey".
        if (!Doraemon.isMainProcess()) {
            try {
                appKey = this.context.getPackageManager()
                        .getApplicationInfo(this.context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("wk.appKey");
            } catch (Exception e) {
                e.printStackTrace();
                appKey = null;
            }
        } else {
            if (TextUtils.isEmpty(SettingsRegistry.label)) {
                String loadedKey;
                try {
                    loadedKey = this.context.getPackageManager()
                            .getApplicationInfo(this.context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("wk.appKey");
                } catch (Exception e) {
                    e.printStackTrace();
                    loadedKey = null;
                }
                SettingsRegistry.label = loadedKey;
            }
            appKey = SettingsRegistry.label;
        }
        customHeaders.put("app-key", appKey);
        // A null trace token produces a "trace" entry with a null value. A non-null token is
        // URL-encoded.
        String trace = this.traceToken;
        if (trace != null) {
            try {
                trace = URLEncoder.encode(trace, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            trace = null;
        }
        customHeaders.put("trace", trace);
        // The lock is this provider instance, so concurrent calls on the same provider read the wv
        // summary one at a time.
        synchronized (this) {
            customHeaders.put("wv", SettingsRegistry.summarize());
        }
        // The string concatenation turns the cloud config version into its text form.
        customHeaders.put("set-ver", "" + ConfigManager.getInstance().getCloudVersion());
        String csIndexVersion = AuthPrefs.getInstance().getSpValue("CS_IDX_VER0");
        // The value falls back to "0" when no CS_IDX_VER0 preference is stored.
        customHeaders.put("cs-idx-ver", TextUtils.isEmpty(csIndexVersion) ? "0" : csIndexVersion);
        try {
            // The locale variable is reused to hold the timezone id, such as "Europe/Berlin". The
            // "tz" header is left out when the id is empty or the lookup threw.
            locale = TimeZone.getDefault().getID();
        } catch (Exception e) {
            e.printStackTrace();
            locale = null;
        }
        if (!TextUtils.isEmpty(locale)) {
            customHeaders.put("tz", locale);
        }
        // The map is logged before the token entry is added.
        TraceHelper.traceInfo("[TAG] Base", "[Base] cacheHeader " + customHeaders.toString(), "base");
        // The "token" key is always present, with a null value.
        customHeaders.put("token", null);
        return customHeaders;
    }

    @Override
    public final void onOpen() {
    }

    @Override
    public final void onResume() {
    }

    @Override
    public final void onPause() {
        // Uptime is reported with the monitor's current foreground flag. Then a heartbeat intent
        // goes out through LocalBroadcastManager, which reaches only receivers registered inside
        // this app process.
        AppStatusMonitor monitor = AppStatusMonitor.getInstance();
        monitor.reportUptime(monitor.isForeground);
        Intent intent = new Intent("com.alibaba.dingtalk.HEARTBEAT");
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }

    @Override
    public final void onClose() {
    }

    @Override
    public final byte[] getBody() {
        // There are four paths. A non-main process with sync V2 enabled and the multi preference
        // on uses the cache, or a temporary manager pool it then closes. A non-main process with
        // the preference off encodes a V1 model. Otherwise, the existing pool's raw data is used
        // when service.grayEnabled is set. In the remaining case the service downgrades to V1 and
        // encodes its model.
        app.sync5.SyncService2 service = app.sync5.SyncService2.SingletonHolder.instance;
        boolean mainProcess = Doraemon.isMainProcess();
        // openId is always 0 and appears only in log messages.
        Long openId = 0L;
        byte[] bytes = null;
        if (!mainProcess && CloudConfigCache.getSyncEnabled()) {
            // The preference defaults to true when it was never written.
            boolean multiEnabled = ConfigStore.getPrefs().getBoolean("enabled_sync_v2_multi", true);
            if (multiEnabled) {
                if (!CloudConfigCache.isLastUseV2()) {
                    TraceHelper.logSyncV2("SyncServiceV2", "getSyncContextRawDataExt, last old, this new.......");
                }
                byte[] rawBytes = null;
                try {
                    // The cache is used only with openId 0, a non-null model, a positive
                    // updateTime and an age under 120000 ms. Age is measured on elapsedRealtime,
                    // so changes to the wall clock have no effect. Example: updateTime 1000000 and
                    // now 1100000 give 100000, so it is reused. At now 1130000 the age is 130000,
                    // so the context is fetched again.
                    app.sync5.SyncService2.SyncSession cache = service.session;
                    // A cached context younger than two minutes is reused.
                    if (cache != null && cache.openId == 0L && cache.contextModel != null && cache.updatedAt > 0L
                            && SystemClock.elapsedRealtime() - cache.updatedAt < 120000L) {
                        TraceHelper.logSyncV2("SyncServiceV2", "getSyncContextRawDataExt v2 from cache, context:",
                                service.session.contextModel);
                        // The cached model is re-encoded on every hit, because only the decoded
                        // model is kept, not the raw bytes.
                        return JsonCodec.get("p").encode(service.session.contextModel, false);
                    }
                    service.initSyncV2Ext();
                    SyncManagerPool pool = service.manager;
                    if (pool == null) {
                        TraceHelper.logSyncV2("SyncServiceV2", "getSyncContextRawDataExt but manager pool is null!");
                    } else {
                        // Only the first SyncSdkProxy in the pool's list supplies raw data. Other
                        // manager types are skipped.
                        for (BaseSyncManager manager : pool.managers) {
                            if (manager instanceof SyncSdkProxy) {
                                rawBytes = manager.getSyncContext();
                                break;
                            }
                        }
                        if (rawBytes != null) {
                            // The decoded model is written into the cache only when a session
                            // object already exists, and this method never creates one.
                            SyncContextModel model = (SyncContextModel) JsonCodec.get("p").decode(rawBytes, SyncContextModel.class);
                            app.sync5.SyncService2.SyncSession session = service.session;
                            if (session != null) {
                                session.updatedAt = SystemClock.elapsedRealtime();
                                service.session.contextModel = model;
                            }
                            TraceHelper.logSyncV2("SyncServiceV2", "getSyncContextRawDataExt v2, context:", model);
                        } else {
                            TraceHelper.logSyncV2("SyncServiceV2", "result of getSyncContextRawDataExt v2 is null");
                        }
                        // In this branch the pool is used only for one read. Every manager is
                        // closed, both flags are reset and the pool is dropped, so the next
                        // uncached call builds a new pool through ensureManagerPool.
                        pool = service.manager;
                        for (BaseSyncManager manager : pool.managers) {
                            manager.close();
                        }
                        pool.opened = false;
                        pool.started = false;
                        service.manager = null;
                        bytes = rawBytes;
                    }
                } catch (Exception e) {
                    // rawBytes is still null if the failure happened before the read. If a later
                    // step threw, the bytes already read are returned.
                    bytes = rawBytes;
                    TraceHelper.logSyncV2("SyncServiceV2", "getSyncContextRawDataExt exp", e.getMessage());
                }
            } else {
                // With the multi preference off, a V1 context model is encoded instead. bytes
                // stays null if encoding throws.
                SyncContextModel model = SyncUtils.buildV1ContextModel();
                TraceHelper.logSyncV2("SyncUtils", "getSyncV1RawContext context:", model);
                try {
                    bytes = JsonCodec.get("p").encode(model, false);
                } catch (Exception e) {
                    TraceHelper.logSyncV2("SyncUtils", "getSyncV1RawContext cast error,", e.getMessage());
                }
            }
            TraceHelper.logSyncV2("SyncServiceV2", "getSyncContextRawDataExt id:", openId, ", context len:",
                    Integer.valueOf(bytes != null ? bytes.length : 0));
        } else {
            // In this path the cache is not consulted and the pool is never closed, because the
            // main process keeps its long-lived pool.
            if (service.grayEnabled) {
                if (!CloudConfigCache.isLastUseV2()) {
                    TraceHelper.logSyncV2("SyncServiceV2", "get sync context, last old, this new.......");
                }
                SyncManagerPool pool = service.manager;
                if (pool != null) {
                    for (BaseSyncManager manager : pool.managers) {
                        if (manager instanceof SyncSdkProxy) {
                            bytes = manager.getSyncContext();
                            break;
                        }
                    }
                    // The bytes are decoded only for the log line. The same raw bytes are returned
                    // whether decoding succeeds or throws.
                    try {
                        TraceHelper.logSyncV2("SyncServiceV2", "get sync context from v2, id:", openId, ", context:",
                                (SyncContextModel) JsonCodec.get("p").decode(bytes, SyncContextModel.class));
                        return bytes;
                    } catch (Exception e) {
                        TraceHelper.logSyncV2("SyncServiceV2", "getSyncContextRawData v2 cast error,", e.getMessage());
                        return bytes;
                    }
                }
                // A missing pool falls through to the final return with bytes still null.
                TraceHelper.logSyncV2("SyncServiceV2", "get sync context from sync v2 but manager pool is null!, id:", openId);
            } else {
                // The service is switched to V1 before the V1 context model is built and encoded.
                SyncUtils.downgradeToV1();
                SyncContextModel model = SyncUtils.buildV1ContextModel();
                TraceHelper.logSyncV2("SyncServiceV2", "get sync context from v1, id:", openId, ", context:", model);
                try {
                    bytes = JsonCodec.get("p").encode(model, false);
                } catch (Exception e) {
                    TraceHelper.logSyncV2("SyncServiceV2", "getSyncContextRawData cast error,", e.getMessage());
                }
            }
        }
        return bytes;
    }
}
