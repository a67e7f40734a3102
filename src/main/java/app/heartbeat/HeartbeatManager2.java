/*
 * Adapts the heartbeat interval to the current network and remembers the best one per network in
 * the HEART_BEAT preferences. onNetworkChanged, which NetworkChangeReceiver calls, tags the
 * network and seeds HeartbeatState from the cached best interval or from getDefaultInterval; it
 * must run before onHeartbeatSuccess, which reads that state. Each success raises the interval
 * towards a per-network cap, and an interval judged best is appended to intervals and persisted if
 * it beats the cache. onHeartbeatSuccess casts this to ForegroundHeartbeatManager, so only that
 * subclass can use it.
 */
package app.heartbeat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import app.deviceinfo.DeviceInfo;
import app.deviceinfo.StringUtils2;
import app.logging.LwpLog;
import app.lwp.support.ConfigValueMatcher;
import app.lwp.support.LwpFeatureConfig;
import netmonitor.NetworkState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class HeartbeatManager2 {
    /**
     * Starting intervals: 210000 for mobile or unknown networks, 300000 for Wi-Fi.
     */
    private static final int INIT_INTERVAL = 210000;
    private static final int INIT_INTERVAL_WIFI = 300000;
    /**
     * Growth caps; the Samsung pair applies only on a Samsung device when the
     * lwp_samsung_heartbeat_v2_opt check passes, the other pair otherwise, and growth stops 20000
     * below the cap.
     */
    private static final int SAMSUNG_STRIDE_INTERVAL_OPT = 480000;
    private static final int SAMSUNG_STRIDE_INTERVAL_WIFI_OPT = 540000;
    private static final int STRIDE_INTERVAL = 600000;
    private static final int STRIDE_INTERVAL_WIFI = 900000;
    /**
     * WIFI_MAX_COUNT bounds the cached bestCount before an entry is ignored or cleared;
     * WIFI_MAX_SIZE bounds the stored Wi-Fi tag set before it is pruned.
     */
    private static final int WIFI_MAX_COUNT = 3;
    private static final int WIFI_MAX_SIZE = 5;
    public final SharedPreferences prefs;
    /**
     * Synchronized list of {network type, interval} pairs; this class only appends to it, whenever
     * an interval is taken as best.
     */
    public final List<int[]> intervals;
    public NetworkChangeReceiver networkReceiver;
    public HeartbeatState state;
    public final Context context;

    /**
     * Returns 210000 for a null network or, on Samsung with the optimisation flag set, for any
     * network; otherwise 300000 for Wi-Fi (type 1) and 210000 for everything else.
     */
    public static int getDefaultInterval(NetworkInfo info) {
        int defaultInterval = INIT_INTERVAL;
        if (info == null) {
            return INIT_INTERVAL;
        }
        int type = info.getType();
        String dirPath = DeviceInfo.lwpDirPath;
        boolean isSamsung;
        try {
            isSamsung = "samsung".equalsIgnoreCase(Build.BRAND);
        } catch (Throwable t) {
            isSamsung = false;
        }
        if (isSamsung) {
            // The config check runs once and its result stays in the static
            // LwpFeatureConfig.netRouteFlag; the same lazy fill appears in the other two methods.
            if (LwpFeatureConfig.netRouteFlag == null) {
                LwpFeatureConfig.netRouteFlag = ConfigValueMatcher.isConfigValueEqual("lwp_samsung_heartbeat_v2_opt", "0", "1");
            }
            // the optimised Samsung strategy always starts from the minimum interval
            if (LwpFeatureConfig.netRouteFlag) {
                return defaultInterval;
            }
        }
        if (type == 1) {
            defaultInterval = INIT_INTERVAL_WIFI;
        }
        return defaultInterval;
    }

    /**
     * Builds the cache key: for Wi-Fi the resolved name, with -ip appended only when the name is
     * dd_unknown and an ip exists, or 100 without a name; otherwise the subtype as text, e.g. 13;
     * 0 for null or on any exception.
     */
    public final String getNetworkTag(NetworkInfo info) {
        if (info != null) {
            try {
                if (info.getType() == 1) {
                    NetworkState networkState = DeviceInfo.buildNetworkState(this.context, info, false);
                    if (!TextUtils.isEmpty(networkState.name)) {
                        return !"dd_unknown".equals(networkState.name) || StringUtils2.isEmpty(networkState.ip) ? networkState.name : StringUtils2.concatenate(networkState.name, "-", networkState.ip);
                    } else {
                        return String.valueOf(100);
                    }
                }
                return String.valueOf(info.getSubtype());
            } catch (Throwable t) {
                // Ignored
            }
        }
        return String.valueOf(0);
    }

    public final void onNetworkChanged(NetworkInfo info) {
        if (state == null) {
            state = new HeartbeatState();
        }

        // Returns without touching state only when the type, the subtype and the network tag all
        // match the stored network and its tag; a null new network always proceeds.
        if (info != null && state.network != null) {
            boolean sameNetwork = (state.network.getType() == info.getType())
                    && (state.network.getSubtype() == info.getSubtype())
                    && TextUtils.equals(state.networkTag, getNetworkTag(info));
            if (sameNetwork) {
                return;
            }
        }

        String networkTag = getNetworkTag(info);
        int currentNetworkType = 0;
        if (info != null) {
            // Wi-Fi maps to 100, the value the Wi-Fi checks below compare against; mobile uses its
            // subtype.
            currentNetworkType = info.getType() == 1 ? 100 : info.getSubtype();
        }

        NetworkCache cache = loadNetworkCache(networkTag);

        // No cache (bestInterval -1) or a bestCount of 3 or more restarts from the default;
        // lastChangeTime 0 lets the first growth step skip the one-day wait.
        if (cache.bestInterval == -1 || cache.bestCount >= WIFI_MAX_COUNT) {
            LwpLog.logInfoFormatted("[heartbeat] network %s,init to mini interval", networkTag);
            state.baseInterval = getDefaultInterval(info);
            state.interval = state.baseInterval;
            state.isBest = false;
            state.lastChangeTime = 0L;
        } else {
            // The cached value is clamped between 210000 and the cap; e.g. a cached 150000 becomes
            // 210000, and a cached 700000 on a non-Samsung mobile network becomes 600000.
            int cachedInterval = Math.max(cache.bestInterval, INIT_INTERVAL);
            int networkType = (info == null) ? 0 : info.getType();
            int maxValue;
            String dirPath = DeviceInfo.lwpDirPath;
            boolean isSamsung;
            try {
                isSamsung = "samsung".equalsIgnoreCase(Build.BRAND);
            } catch (Throwable t) {
                isSamsung = false;
            }
            if (isSamsung && LwpFeatureConfig.netRouteFlag == null) {
                LwpFeatureConfig.netRouteFlag = ConfigValueMatcher.isConfigValueEqual("lwp_samsung_heartbeat_v2_opt", "0", "1");
            }
            if (isSamsung && LwpFeatureConfig.netRouteFlag) {
                maxValue = (networkType == 1) ? SAMSUNG_STRIDE_INTERVAL_WIFI_OPT : SAMSUNG_STRIDE_INTERVAL_OPT;
            } else {
                maxValue = (networkType == 1) ? STRIDE_INTERVAL_WIFI : STRIDE_INTERVAL;
            }
            int[] intervalData = new int[2];
            intervalData[0] = currentNetworkType;
            cachedInterval = Math.min(cachedInterval, maxValue);
            LwpLog.logInfoFormatted("[heartbeat] network %s,init from cache", networkTag);
            this.state.baseInterval = cachedInterval;
            this.state.interval = cachedInterval;
            intervalData[1] = cachedInterval;
            this.state.isBest = true;
            // Seeded as best with successStreak -1, so, while nothing resets it, the fourth
            // success in a row reaches the growth check; retryCount carries the cached bestCount
            // so it can be zeroed there.
            this.state.successStreak = -1;
            this.state.retryCount = cache.bestCount;
            this.state.wifiFlag = true;
            this.state.lastChangeTime = cache.bestTime;
            this.intervals.add(intervalData);
        }

        // A bestCount above 3 also deletes the entry; a count of exactly 3 only triggers the reset
        // above.
        if (cache.bestCount > WIFI_MAX_COUNT) {
            clearNetworkCache(networkTag);
        }

        state.network = info;
        state.networkTag = networkTag;
        state.failStreak = 0;

        // More than 5 stored Wi-Fi tags clears all of them, sparing only the current tag when on
        // Wi-Fi; the loop walks the loaded copy, so removing preference entries does not disturb
        // it.
        if (cache.ssids.size() > WIFI_MAX_SIZE) {
            LwpLog.logInfoFormatted("[heartbeat] heartbeat cached too much, size %d, start clean", cache.ssids.size());
            boolean isWifi = currentNetworkType == 100;
            for (String ssid : cache.ssids) {
                if (!isWifi || !TextUtils.equals(networkTag, ssid)) {
                    clearNetworkCache(ssid);
                }
            }
        }
    }

    public final void onHeartbeatSuccess() {
        String networkTag = getNetworkTag(state.network);
        int currentNetworkType = 0;
        if (state.network != null) {
            currentNetworkType = state.network.getType() == 1 ? 100 : state.network.getSubtype();
        }

        int strideInterval;
        int networkType = (state.network == null) ? 0 : state.network.getType();
        String dirPath = DeviceInfo.lwpDirPath;
        boolean isSamsung;
        try {
            isSamsung = "samsung".equalsIgnoreCase(Build.BRAND);
        } catch (Throwable t) {
            isSamsung = false;
        }
        if (isSamsung && LwpFeatureConfig.netRouteFlag == null) {
            LwpFeatureConfig.netRouteFlag = ConfigValueMatcher.isConfigValueEqual("lwp_samsung_heartbeat_v2_opt", "0", "1");
        }
        if (isSamsung && LwpFeatureConfig.netRouteFlag) {
            strideInterval = (networkType == 1) ? SAMSUNG_STRIDE_INTERVAL_WIFI_OPT : SAMSUNG_STRIDE_INTERVAL_OPT;
        } else {
            strideInterval = (networkType == 1) ? STRIDE_INTERVAL_WIFI : STRIDE_INTERVAL;
        }

        // the current interval is taken as best once it has stabilised or has reached the upper bound
        boolean reachedBest;
        // Example: on non-Samsung Wi-Fi the cap is 900000, so 850000 is below 880000 and not best,
        // while 880000 is best unless failCounter is at least 2 and above twice successCounter.
        if (this.state.failStreak < 2 || this.state.interval != this.state.baseInterval) {
            if (this.state.interval < strideInterval - 20000) {
                reachedBest = false;
            } else {
                ForegroundHeartbeatManager manager = (ForegroundHeartbeatManager) this;
                long failCount = manager.failCounter;
                reachedBest = !(failCount >= 2L && failCount > manager.successCounter * 2L);
            }
        } else {
            reachedBest = true;
        }

        if (reachedBest) {
            this.state.isBest = true;
            this.state.successStreak = -1;
            this.intervals.add(new int[]{currentNetworkType, this.state.baseInterval});
            // Only intervals above the network's default are cached, and only when they exceed the
            // stored best or the stored bestCount is above 3.
            if (this.state.baseInterval > getDefaultInterval(this.state.network)) {
                NetworkCache cache = this.loadNetworkCache(networkTag);
                if (this.state.baseInterval > cache.bestInterval || cache.bestCount > WIFI_MAX_COUNT) {
                    LwpLog.logInfoFormatted("[heartbeat] find best heartbeat, network type %s interval %d > %d", networkTag, cache.bestInterval, this.state.baseInterval);

                    cache.bestInterval = this.state.baseInterval;
                    cache.bestCount = 0;
                    cache.bestTime = System.currentTimeMillis();
                    boolean isWifi = currentNetworkType == 100;
                    // Writes hold the same monitor as loadNetworkCache and clearNetworkCache; keys
                    // are the tag, tag plus _ and tag plus _modify, and Wi-Fi tags join the
                    // WIFI_SSID set loaded with the cache.
                    synchronized (this) {
                        if (!TextUtils.isEmpty(networkTag)) {
                            SharedPreferences.Editor editor = this.prefs.edit();
                            editor.putInt(networkTag, cache.bestInterval);
                            editor.putInt(networkTag + "_", cache.bestCount);
                            editor.putLong(networkTag + "_modify", cache.bestTime);
                            if (isWifi) {
                                cache.ssids.add(networkTag);
                                editor.putStringSet("WIFI_SSID", cache.ssids);
                            }

                            editor.apply();
                        }
                    }
                }
            }
        }

        LwpLog.logInfoFormatted("[heartbeat] success interval %d, best(%s) %d", this.state.interval, this.state.isBest ? "1" : "0", this.state.baseInterval);
        this.state.failStreak = 0;
        // baseInterval now records the interval that just succeeded, before any growth below
        // changes interval.
        this.state.baseInterval = this.state.interval;
        if (this.state.isBest) {
            ++this.state.successStreak;
            if (this.state.successStreak > 2) {
                // A cache-seeded retryCount is zeroed in memory and in preferences, so later
                // growth checks skip this.
                if (this.state.retryCount != 0 && this.state.wifiFlag) {
                    this.state.retryCount = 0;
                    this.saveInterval(0, networkTag + "_");
                }

                long currentTime = System.currentTimeMillis();
                // Growth of 20000 needs at least 86400000 ms (one day) since lastChangeTime, as
                // System.currentTimeMillis measures; afterwards isBest is false, so later
                // successes take the non-best branch.
                if (this.state.interval < strideInterval - 20000 && currentTime - this.state.lastChangeTime >= 86400000L) {
                    this.state.interval += 20000;
                    this.state.isBest = false;
                    this.state.wifiFlag = false;
                    this.state.successStreak = -1;
                }
            }
        } else {
            ForegroundHeartbeatManager manager = (ForegroundHeartbeatManager) this;
            long failCount = manager.failCounter;
            // When failures outnumber successes more than two to one (e.g. 5 and 2), the interval
            // jumps to cap minus 20000; otherwise it rises by 30000, e.g. 300000 to 330000, never
            // past cap minus 20000.
            if (failCount >= 2L && failCount > manager.successCounter * 2L) {
                this.state.interval = strideInterval - 20000;
            } else {
                this.state.interval = Math.min(this.state.interval + 30000, strideInterval - 20000);
            }
        }
    }

    public HeartbeatManager2(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("HEART_BEAT", 0);
        this.intervals = Collections.synchronizedList(new ArrayList<int[]>(2));
    }

    /**
     * Reads the cached best interval, its retry count and modify time for the network tag,
     * together with the stored Wi-Fi tags.
     */
    public final synchronized NetworkCache loadNetworkCache(String networkTag) {
        NetworkCache cache = new NetworkCache();
        // An empty tag returns the defaults, which onNetworkChanged treats as no cache.
        if (TextUtils.isEmpty(networkTag)) {
            return cache;
        }

        try {
            Set<String> ssids = this.prefs.getStringSet("WIFI_SSID", new CopyOnWriteArraySet<>());
            if (ssids != null && !ssids.isEmpty()) {
                cache.ssids.addAll(ssids);
            }

            cache.bestInterval = this.prefs.getInt(networkTag, -1);
            cache.bestCount = this.prefs.getInt(networkTag + "_", 0);
            cache.bestTime = this.prefs.getLong(networkTag + "_modify", 0L);
        } catch (Exception e) {
            LwpLog.logErrorWithThrowable("[heartbeat] get cached heartbeat err", e);
        }

        return cache;
    }

    public final void saveInterval(int interval, String key) {
        this.prefs.edit().putInt(key, interval).apply();
    }

    public final synchronized void clearNetworkCache(String networkTag) {
        if (TextUtils.isEmpty(networkTag)) {
            return;
        }

        SharedPreferences.Editor editor = this.prefs.edit();
        editor.remove(networkTag);
        editor.remove(networkTag + "_");
        editor.remove(networkTag + "_modify");
        // The set returned by getStringSet must not be modified, so a copy is edited and written
        // back.
        Set<String> ssids = this.prefs.getStringSet("WIFI_SSID", new HashSet<>());
        ssids = new HashSet<>(ssids);
        ssids.remove(networkTag);
        editor.putStringSet("WIFI_SSID", ssids);
        editor.apply();
    }

    /**
     * Defaults (bestInterval -1, bestCount 0, bestTime 0, no tags) mean nothing is cached.
     */
    public final class NetworkCache {
        public final CopyOnWriteArraySet<String> ssids = new CopyOnWriteArraySet<>();
        public int bestInterval = -1;
        public int bestCount = 0;
        public long bestTime = 0L;
    }

    /**
     * Per-network progress: interval is the value in use, baseInterval the last one that succeeded
     * or was seeded, and successStreak counts successes while isBest holds.
     */
    public final class HeartbeatState {
        public NetworkInfo network;
        /** The tag of network when it was stored; a Wi-Fi tag read later names the current network. */
        public String networkTag;
        public int failStreak = 0;
        public int interval;
        public int baseInterval;
        public boolean isBest = false;
        public int successStreak = -1;
        public int retryCount = 0;
        public boolean wifiFlag = false;
        public long lastChangeTime = 0L;
    }

    /**
     * On a connectivity broadcast it reads the active network and passes it to onNetworkChanged; a
     * broadcast with noConnectivity true is only logged, so state keeps the last network, and
     * exceptions are swallowed.
     */
    public final class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (!intent.getBooleanExtra("noConnectivity", false)) {
                LwpLog.logInfo("[heartbeat] network is changed");

                try {
                    NetworkInfo info;
                    if (context != null) {
                        try {
                            ConnectivityManager cm = (ConnectivityManager)
                                    context.getSystemService("connectivity");
                            if (cm != null) {
                                info = cm.getActiveNetworkInfo();
                            } else {
                                info = null;
                            }
                        } catch (Exception e) {
                            info = null;
                        }
                    } else {
                        info = null;
                    }
                    HeartbeatManager2.this.onNetworkChanged(info);
                } catch (Exception e) {
                    // Ignore
                }
            } else {
                LwpLog.logInfo("[heartbeat] network is disconnected");
            }
        }
    }
}
