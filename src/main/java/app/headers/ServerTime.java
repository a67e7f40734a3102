/*
 * Keeps an estimate of server time based on the last sync. The server value and the
 * elapsed-realtime and wall-clock readings taken at that moment are held in static fields and
 * persisted to preferences as tm_s, tm_c and tm_l. Reads add the time elapsed since the sync and
 * fall back to the stored values after a restart. now() prefers the device clock unless it differs
 * from server time by more than a minute.
 */
package app.headers;

import android.os.SystemClock;

import app.lwp.support.LwpFeatureConfig;
import app.deviceinfo.DeviceInfo;
import app.logging.LwpLog;
import net.jallevan.IpcManager;

import java.util.HashMap;

public final class ServerTime {
    public static long serverTimeMs;
    public static volatile boolean synced;
    public static long syncElapsedMs;
    public static long syncWallMs;
    public static long lastWarnMs;

    /**
     * Non-positive values change nothing and are only logged. A positive one replaces all three
     * readings and persists them; when IPC is enabled and the notify flag is set, it also tells
     * IpcManager of the update.
     */
    public static synchronized void saveServerTime(long serverTime) {
        long startElapsed = SystemClock.elapsedRealtime();
        try {
            Boolean routeSaveOpt = LwpFeatureConfig.routeSaveOptEnabled;
            if (serverTime > 0) {
                syncElapsedMs = SystemClock.elapsedRealtime();
                syncWallMs = System.currentTimeMillis();
                serverTimeMs = serverTime;
                HashMap entries = new HashMap();
                entries.put("tm_s", String.valueOf(serverTimeMs));
                entries.put("tm_c", String.valueOf(syncElapsedMs));
                entries.put("tm_l", String.valueOf(syncWallMs));
                DeviceInfo.saveToPrefs(entries);
                synced = true;
                if (IpcManager.getInstance().enabled) {
                    if (LwpFeatureConfig.serverTimeNotifyOptEnable == null) {
                        // The flag is read from preferences once and then cached in
                        // LwpFeatureConfig.
                        LwpFeatureConfig.serverTimeNotifyOptEnable = "1".equals(DeviceInfo.getPrefDirect("server_time_notify_opt_enable", "0"));
                    }
                    if (LwpFeatureConfig.serverTimeNotifyOptEnable) {
                        IpcManager.getInstance().notifyServiceTimeUpdate();
                    }
                }
            }
        } finally {
            LwpLog.logInfo("Save server time " + serverTime + ", direct false cost " + (SystemClock.elapsedRealtime() - startElapsed));
        }
    }

    public static long syncedOrPersistedTimeMs() {
        if (serverTimeMs <= 0 || syncElapsedMs <= 0) {
            long storedServerTime = 0;
            try {
                storedServerTime = Long.valueOf(DeviceInfo.getPref("tm_s", "0")).longValue();
            } catch (Exception e) {
            }
            serverTimeMs = storedServerTime;
            long storedElapsed = 0;
            try {
                storedElapsed = Long.valueOf(DeviceInfo.getPref("tm_c", "0")).longValue();
            } catch (Exception e) {
            }
            syncElapsedMs = storedElapsed;
            if (serverTimeMs <= 0 || syncElapsedMs <= 0) {
                return 0;
            }
        }
        // A sync at server time 1,000,000 with elapsed 5,000, read at elapsed 65,000, gives 60,000
        // + 1,000,000 = 1,060,000. A non-positive difference, as after a reboot resets elapsed
        // time, skips to the reset below.
        long sinceSync = SystemClock.elapsedRealtime() - syncElapsedMs;
        if (sinceSync > 0) {
            // Values saved in this process are used directly; values loaded from preferences must
            // also pass the wall-clock check below.
            if (synced) {
                return sinceSync + serverTimeMs;
            }
            if (syncWallMs <= 0) {
                long storedWall = 0;
                try {
                    storedWall = Long.valueOf(DeviceInfo.getPref("tm_l", "0")).longValue();
                } catch (Exception e) {
                }
                syncWallMs = storedWall;
            }
            // Trust the stored value only if the wall clock moved along with the elapsed clock
            if (syncWallMs > 0 && Math.abs((System.currentTimeMillis() - syncWallMs) - sinceSync) < 60000) {
                return sinceSync + serverTimeMs;
            }
        }
        // The reset clears memory and writes null for each key, which saveToPrefs turns into
        // removals, so later calls return 0 until the next saveServerTime.
        synchronized (ServerTime.class) {
            serverTimeMs = 0;
            synced = false;
            syncElapsedMs = 0;
            syncWallMs = 0;
            HashMap entries = new HashMap();
            entries.put("tm_s", null);
            entries.put("tm_c", null);
            entries.put("tm_l", null);
            DeviceInfo.saveToPrefs(entries);
        }
        return 0;
    }

    public static long now() {
        long serverTime = getServerTime();
        long localTime = System.currentTimeMillis();
        if (serverTime <= 0) {
            return localTime;
        }
        // A device clock 90,000 ms away from server time returns server time, while one 30,000 ms
        // away returns the device clock.
        if (Math.abs(localTime - serverTime) > 60000) {
            return serverTime;
        }
        return localTime;
    }

    public static synchronized long getServerTime() {
        long serverTime = 0;
        try {
            Boolean routeSaveOpt = LwpFeatureConfig.routeSaveOptEnabled;
            serverTime = syncedOrPersistedTimeMs();
            return serverTime;
        } finally {
            long elapsedNow = SystemClock.elapsedRealtime();
            if (lastWarnMs < 0 || elapsedNow - lastWarnMs > 30000) {
                lastWarnMs = elapsedNow;
                LwpLog.logInfo("Get server time " + serverTime + ", direct false");
            }
        }
    }
}
