/*
 * Stores and reads authentication values in the SharedPreferences file "au_preferences" and
 * rebuilds the current user's auth info from them. One singleton holds a preferences handle that
 * initPrefs opens lazily; putPreference and getSpValue go through it, while getPreference asks
 * PrefUtils for a handle on every call with an extra true argument and serves as a fallback
 * outside the main process. getOpenId resolves the numeric id from a plain key, falling back to an
 * encrypted key decrypted by DataCrypto, and writes a parsed result back into the plain key.
 * getAuthInfo decrypts the stored tokens and device data unless a cloud switch hands the call to
 * AuthInfoHelper.
 */
package app.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.doraemon.ChannelTypeUtils;
import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.utils.PrefUtils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import app.config.AppInfo;
import app.config.CloudConfigCache;
import app.config.ConfigStore;
import util.IdParser;
import app.report.TraceHelper;
import app.report.TraceScope;

public final class AuthPrefs {
    public static AuthPrefs instance;
    /**
     * Opened by initPrefs and null until then; getAuthInfo returns null and the non-optimised
     * getOpenId path returns 0 while it stays null.
     */
    public SharedPreferences prefs;
    /**
     * Set by the first initPrefs so later calls skip reopening as long as prefs is also non-null.
     */
    public boolean initialized;
    /**
     * Registered on prefs only in the main process, created once and reused whenever initPrefs
     * reopens the file.
     */
    public AuthPreferenceListener listener;

    /**
     * Synchronized so concurrent first calls still create a single instance.
     */
    public static synchronized AuthPrefs getInstance() {
        if (instance == null) {
            instance = new AuthPrefs();
        }
        return instance;
    }

    /**
     * Opens prefs on first use, then writes with apply, which is asynchronous: true means the edit
     * was queued, not that it reached disk. Any exception is traced and reported as false.
     */
    public final boolean putPreference(String key, String value) {
        if (prefs == null)
            initPrefs(Doraemon.getContext());
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            editor.apply();
            return true;
        } catch (Exception e) {
            logError("put " + key + " exp " + e.getMessage());
            return false;
        }
    }

    /**
     * Does not use the cached prefs field. getOpenId calls this only in non-main processes, after
     * the cached handle gave an empty value. Returns null for a missing key or a read that throws.
     */
    public final String getPreference(String key) {
        SharedPreferences prefs = PrefUtils.getSharedPreferences(Doraemon.getContext(), "au_preferences", true);
        String value = null;
        try {
            value = prefs.getString(key, null);
        } catch (Exception e) {
            logError("get " + key + " exp " + e.getMessage());
        }
        return value;
    }

    /**
     * Reads through the cached handle, opening it first if needed; a missing key or a failed read
     * gives null, and a failure is also traced.
     */
    public final String getSpValue(String key) {
        if (prefs == null) {
            initPrefs(Doraemon.getContext());
        }
        String value = null;
        try {
            value = prefs.getString(key, null);
        } catch (Exception e) {
            logError("get " + key + " exp " + e.getMessage());
        }
        return value;
    }


    /**
     * Null input gives an empty map. A JSONException stops the loop but keeps the pairs already
     * added. Example: {"a":"x","b":"y"} gives {a=x, b=y}.
     */
    public static HashMap parseJsonMap(String hostMapStr) {
        HashMap hostMap = new HashMap();
        if (hostMapStr != null) {
            try {
                JSONObject jsonObject = new JSONObject(hostMapStr);
                Iterator iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    hostMap.put(key, jsonObject.getString(key));
                }
            } catch (JSONException e) {
            }
        }
        return hostMap;
    }

    /**
     * With the cloud switch on, the helper's result is returned directly and any exception becomes
     * null. Otherwise the result needs an opened prefs handle and a nonzero open id, and each
     * stored string is decrypted on its own; a missing value stays null because staticDecrypt
     * returns empty input unchanged.
     */
    public final AuthInfo getAuthInfo() {
        if (CloudConfigCache.isAuthInfoHelperEnabled()) {
            try {
                return AuthInfoHelper.getInstance().getCurrentUserAuthInfo();
            } catch (Exception e) {
                return null;
            }
        }
        if (prefs == null) {
            return null;
        }
        long openId = getOpenId();
        if (openId == 0) {
            return null;
        }
        try {
            AuthInfo authInfo = new AuthInfo();
            authInfo.openId = openId;
            String aToken = prefs.getString("DD_CS_ANDROID_A", null);
            String bToken = prefs.getString("DD_CS_ANDROID_B", null);
            String deviceData = prefs.getString("DD_CS_ANDROID_D", null);
            authInfo.deviceData = DataCrypto.staticDecrypt(deviceData);
            authInfo.aToken = DataCrypto.staticDecrypt(aToken);
            authInfo.rToken = DataCrypto.staticDecrypt(bToken);
            long preEdition = prefs.getLong("DD_CS_ANDROID_H", 0);
            if (ChannelTypeUtils.isGlobal()) {
                String clientGlobalUnit = prefs.getString("DD_CS_ANDROID_U", null);
                String hostMapStr = prefs.getString("DD_CS_ANDROID_M", null);
                HashMap map = null;
                if (!TextUtils.isEmpty(hostMapStr)) {
                    map = parseJsonMap(hostMapStr);
                }
                boolean isPureGlobalizationUser = prefs.getBoolean("DD_CS_ANDROID_P", false);
                logError("getCurrentUserAuthInfo, clientGlobalUnit = " + clientGlobalUnit + ",hostMapStr = " + hostMapStr + ", isPureGlobalizationUser = " + isPureGlobalizationUser);
            }
            return authInfo;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A cloud switch picks one of two paths. Both parse the plain key G first, and only when G is
     * empty do they decrypt key C, parse it and store a positive result in G so later calls skip
     * decryption. The optimised path opens prefs itself, falls back to getPreference in non-main
     * processes, and writes G only from the main process; the other path needs prefs opened
     * beforehand. Tracing runs only in debug builds.
     */
    public final long getOpenId() {
        // Switch for the optimised open id lookup, read from the config store on first use
        boolean openIdGetOptEnabled;
        try {
            // Defaults to true when the store has no value. The value stays in the static cache
            // for the life of the process, and an exception while reading it selects the
            // non-optimised path.
            if (CloudConfigCache.openIdGetOptEnabled == null) {
                CloudConfigCache.openIdGetOptEnabled = ConfigStore.getInstance().getBoolean("key_open_id_get_opt_enable", true);
            }
            openIdGetOptEnabled = CloudConfigCache.openIdGetOptEnabled;
        } catch (Exception e) {
            openIdGetOptEnabled = false;
        }
        if (openIdGetOptEnabled) {
            TraceScope localTraceScope = null;
            try {
                if (AppInfo.isDebug()) {
                    localTraceScope = TraceHelper.startLocalTrace("[Auth]", "auth");
                    localTraceScope.info("New id get");
                }
                long openId = 0L;
                String storedId = getSpValue("DD_CS_ANDROID_G");
                if (TextUtils.isEmpty(storedId)) {
                    if (!Doraemon.isMainProcess()) {
                        storedId = getPreference("DD_CS_ANDROID_G");
                    }
                }
                if (!TextUtils.isEmpty(storedId)) {
                    // A stored "0" is still parsed and returned, so key C is not consulted.
                    if ("0".equals(storedId) && (localTraceScope != null)) {
                        localTraceScope.info("key: DD_CS_ANDROID_G is 0");
                    }
                    openId = IdParser.parseId(storedId);
                    return openId;
                } else {
                    if (localTraceScope != null) {
                        localTraceScope.info("key: DD_CS_ANDROID_G is empty");
                    }
                    storedId = getSpValue("DD_CS_ANDROID_C");
                    if ((TextUtils.isEmpty(storedId)) && (!Doraemon.isMainProcess())) {
                        storedId = getPreference("DD_CS_ANDROID_C");
                    }
                    if ((TextUtils.isEmpty(storedId)) && (localTraceScope != null)) {
                        localTraceScope.info("key: DD_CS_ANDROID_C is empty");
                    }
                    // Empty input passes through decryption unchanged, so parseId receives it as
                    // is.
                    storedId = DataCrypto.staticDecrypt(storedId);
                    if ((TextUtils.isEmpty(storedId)) && (localTraceScope != null)) {
                        localTraceScope.info("dec open id is empty");
                    }
                    openId = IdParser.parseId(storedId);
                    // In other processes the decrypted id is returned without being stored, so
                    // each call decrypts again while G stays empty.
                    if ((openId > 0L) && (Doraemon.isMainProcess())) {
                        putPreference("DD_CS_ANDROID_G", String.valueOf(openId));
                        return openId;
                    } else {
                        if (localTraceScope != null) {
                            localTraceScope.info("final open id is 0");
                        }
                        return openId;
                    }
                }
            } finally {
                // Ends the trace on every return path, including the early ones.
                if (localTraceScope != null) {
                    localTraceScope.end();
                }
            }
        } else {
            TraceScope localTraceScope = null;
            try {
                if (AppInfo.isDebug()) {
                    localTraceScope = TraceHelper.startLocalTrace("[Auth]", "auth");
                }
                long openId = 0L;
                // This path never opens prefs itself; without an earlier initPrefs it reports 0.
                if (prefs == null) {
                    if (localTraceScope != null) {
                        localTraceScope.info("sp is null");
                    }
                    return openId;
                }
                String storedId = prefs.getString("DD_CS_ANDROID_G", null);
                if (!TextUtils.isEmpty(storedId)) {
                    if ("0".equals(storedId) && (localTraceScope != null)) {
                        localTraceScope.info("key: DD_CS_ANDROID_G is 0");
                    }
                    openId = IdParser.parseId(storedId);
                    return openId;
                } else {
                    if (localTraceScope != null) {
                        localTraceScope.info("key: DD_CS_ANDROID_G is empty");
                    }
                    storedId = prefs.getString("DD_CS_ANDROID_C", null);
                    if ((TextUtils.isEmpty(storedId)) && (localTraceScope != null)) {
                        localTraceScope.info("key: DD_CS_ANDROID_C is empty");
                    }
                    storedId = DataCrypto.staticDecrypt(storedId);
                    if ((TextUtils.isEmpty(storedId)) && (localTraceScope != null)) {
                        localTraceScope.info("dec open id is empty");
                    }
                    openId = IdParser.parseId(storedId);
                    // A positive id is stored in G with an asynchronous apply; zero or negative
                    // results are returned without writing.
                    if (openId > 0L) {
                        SharedPreferences.Editor localEditor = prefs.edit();
                        localEditor.putString("DD_CS_ANDROID_G", String.valueOf(openId));
                        localEditor.apply();
                        return openId;
                    } else {
                        if (localTraceScope != null) {
                            localTraceScope.info("final open id is 0");
                        }
                        return openId;
                    }
                }
            } finally {
                if (localTraceScope != null) {
                    localTraceScope.end();
                }
            }
        }
    }

    /**
     * Reopens the file only when it was never initialised or the handle is null, so repeated calls
     * cost nothing.
     */
    public final void initPrefs(Context context) {
        if ((!initialized) || (prefs == null)) {
            prefs = PrefUtils.getSharedPreferences(context, "au_preferences");
            // Only the main process listens for preference changes
            if ((prefs != null) && (Doraemon.isMainProcess())) {
                try {
                    // SharedPreferences keeps only a weak reference to change listeners, so
                    // holding it in this field keeps it registered, and a later reopen reuses the
                    // same object.
                    if (listener == null) {
                        listener = new AuthPreferenceListener(this);
                    }
                    prefs.registerOnSharedPreferenceChangeListener(listener);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            // Set even when prefs came back null; the null check in the condition still lets a
            // later call retry.
            initialized = true;
        }
    }

    /**
     * Sends messages to TraceHelper under the "auth" category rather than to the Android log.
     */
    public static void logError(String message) {
        TraceHelper.traceInfoSpan("PrefsTools", message, "auth");
    }
}
