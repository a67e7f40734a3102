/*
 * Keeps one in-memory AuthInfo for the current user. refreshAuthInfo fills it from AuthPrefs on
 * its first run and then keeps it, except that an incomplete copy is reloaded at most once a
 * minute when the cloud switch allows. The constructor opens the shared preferences through
 * AuthPrefs and registers a logout statistics event once per process. getUserId prefers the cached
 * copy, then the stored id, then a refresh, and clearAuthCache empties the copy under the same
 * lock.
 */
package app.sync;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.statistics.Statistics;

import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import app.config.CloudConfigCache;
import app.config.ConfigStore;
import app.report.TraceHelper;
import app.report.TraceScope;

public class AuthInfoLoader {

    public final Context context;
    public final AuthInfo authInfo = new AuthInfo();
    /**
     * Always true, so every guarded access locks on lock rather than on this.
     */
    public final boolean cached = true;
    public final Object lock = new Object();




    /**
     * Elapsed-realtime milliseconds of the last load. 0 means no load yet, which also blocks the
     * timed reload.
     */
    public long lastRefreshTime = 0;



    public enum AuthResult {
        UNKNOWN(0),
        SUCCESS(1),
        FAILED(-1);

        private AuthResult(int result) {
        }
    }

    public static final class LogoutStatistics {
        public static volatile boolean registered = false;
        /**
         * The volatile flag makes repeat calls return early. It is set even when no statistics
         * artifact exists, and stays false if registration throws, so a later call retries.
         */
        public static void registerLogoutEvent() {
            if(registered) {
                return;
            }
            try {
                HashSet<String> commonSet = new HashSet<String>();
                HashSet<String> fieldsSet = new HashSet<String>();
                fieldsSet.add("ver");
                fieldsSet.add("bizType");
                fieldsSet.add("code");
                fieldsSet.add("ret");

                Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
                if(statistics != null) {
                    statistics.registerStatEvent("WK", "DLogout", fieldsSet, commonSet);
                }
                registered = true;
            } catch(Exception exp) {
                exp.printStackTrace();
            }
        }
    }

    /**
     * The field must be assigned before bindContext, which reads it rather than its parameter.
     */
    public AuthInfoLoader(Context context) {
        new AtomicBoolean();
        new AtomicBoolean();
        this.context = context;
        bindContext(context);
        LogoutStatistics.registerLogoutEvent();
    }

    public void bindContext(Context context) {
        AuthPrefs.getInstance().initPrefs(this.context);
    }

    public final AuthInfo refreshAuthInfo(TraceScope traceScope) {
        boolean isAuthChanged = false;
        synchronized (cached ? lock : this) {
            // copyPrevented marks that the first load has happened; until it is set, the next call
            // copies whatever getAuthInfo returns.
            if (!authInfo.copyPrevented) {
                AuthInfo newAuthInfo = AuthPrefs.getInstance().getAuthInfo();
                authInfo.copyFrom(newAuthInfo);
                authInfo.copyPrevented = true;
                isAuthChanged = true;
            } else {
                boolean openIdGetOptEnabled;
                try {
                    if (CloudConfigCache.openIdGetOptEnabled == null) {
                        CloudConfigCache.openIdGetOptEnabled = ConfigStore.getInstance().getBoolean("key_open_id_get_opt_enable", true);
                    }
                    openIdGetOptEnabled = CloudConfigCache.openIdGetOptEnabled;
                } catch (Exception e) {
                    openIdGetOptEnabled = false;
                }
                if (!openIdGetOptEnabled) {
                    return authInfo;
                }
                // Example: last load at 10000 ms and now 75000 ms gives 65000, which is at least
                // 60000, so a copy with an empty rToken is reloaded; at 50000 ms it is returned
                // unchanged.
                long now = SystemClock.elapsedRealtime();
                // Reload incomplete auth info at most once a minute
                if ((lastRefreshTime > 0) && ((now - lastRefreshTime >= 60000))
                        && ((authInfo.openId <= 0) || (TextUtils.isEmpty(authInfo.aToken)) || (TextUtils.isEmpty(authInfo.rToken))
                )) {
                    AuthInfo newAuthInfo = AuthPrefs.getInstance().getAuthInfo();
                    authInfo.copyFrom(newAuthInfo);
                    isAuthChanged = true;
                }
            }
        }
        // The timestamp and trace run outside the lock. The trace shows the token only as "***".
        if (isAuthChanged) {
            lastRefreshTime = SystemClock.elapsedRealtime();
            traceScope.info("latest auth info: " + authInfo.openId + "@" + "dingding" + ", " + (TextUtils.isEmpty(authInfo.aToken) ? "" : "***") + ", " + authInfo.deviceData);
        }
        return authInfo;
    }


    public final long getUserId() {
        TraceScope traceScope = null;
        try {
            traceScope = TraceHelper.startLocalTrace("AuthLg", "auth");
            // After the first load the cached id is returned, even 0, without touching storage.
            if (authInfo.copyPrevented) {
                return authInfo.openId;
            }
            // Before the first load, a nonzero stored id is returned without loading the full auth
            // info.
            long openId = AuthPrefs.getInstance().getOpenId();
            if (openId != 0) {
                traceScope.info("get sp id " + openId);
                return openId;
            }
            AuthInfo authInfo = refreshAuthInfo(traceScope);
            return authInfo != null ? authInfo.openId : 0;
        } finally {
            if (traceScope != null) {
                traceScope.end();
            }
        }
    }


    public final void clearAuthCache() {
        TraceHelper.traceInfo("AuthLg", "clear auth cache", "auth");
        // The branch on cached always takes the locked path.
        if (cached) {
            synchronized (lock) {
                authInfo.clear();
            }
        } else {
            authInfo.clear();
        }
    }
}
