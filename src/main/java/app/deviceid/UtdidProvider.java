/*
 * Returns a device id string, using the fixed fallback string whenever no id can be found. A null
 * context always gets that fallback. In local mode the id comes from the lazily built UtdidCache
 * record. Otherwise the id is read under the SettingsCache monitor: the cached id is used if
 * present. If not, a non-empty loadConfig result schedules a SettingsTask, provided config is set,
 * and cachedId is read again.
 */
package app.deviceid;

import android.content.Context;
import android.text.TextUtils;

import app.analytics.AnalyticsContext;
import app.util2.LogUtils;
import app.util2.ThreadPool;
import app.settings.SettingsCache;
import app.settings.SettingsTask;
import app.util.PatternHolder;

public class UtdidProvider {

    @Deprecated
    public static String getUtdid(Context context) {
        if (context == null) {
            return "ffffffffffffffffffffffff";
        } else {
            AnalyticsContext analyticsContext = AnalyticsContext.instance;
            analyticsContext.attach(context);
            if (analyticsContext.isLocal()) {
                return getCachedUtdid(context);
            } else {
                analyticsContext.prepareRemote();
                SettingsCache settingsCache = SettingsCache.instance;
                synchronized (settingsCache) {
                    String utdid = "ffffffffffffffffffffffff";
                    if (!TextUtils.isEmpty(settingsCache.cachedId)) {
                        utdid = settingsCache.cachedId;
                    } else {
                        if (!TextUtils.isEmpty(settingsCache.loadConfig())) {
                            LogUtils.logEntry();
                            if (!TextUtils.isEmpty(settingsCache.config)) {
                                try {
                                    // Runs after SettingsCache.refreshDelay; any failure while
                                    // scheduling is only logged, and the id is still read below.
                                    ThreadPool.schedule(new SettingsTask(), SettingsCache.refreshDelay);
                                } catch (Throwable th) {
                                    LogUtils.logDebug("", th);
                                }
                            }
                            // Read again after loadConfig; if it is still empty, the fallback is
                            // returned.
                            if (!TextUtils.isEmpty(settingsCache.cachedId)) {
                                utdid = settingsCache.cachedId;
                            }
                        }
                    }
                    return utdid;
                }
            }
        }
    }

    public static String getCachedUtdid(Context context) {
        String utdid = "ffffffffffffffffffffffff";
        synchronized (UtdidCache.class) {
            // The record is built at most once per success; if createRecord returns null, the next
            // call tries again.
            if (UtdidCache.record == null && context != null) {
                UtdidCache.record = UtdidCache.createRecord(context);
            }
            if (UtdidCache.record != null && !PatternHolder.isEmpty(UtdidCache.record.utdid)) {
                utdid = UtdidCache.record.utdid;
            }
        }
        return utdid;
    }
}
