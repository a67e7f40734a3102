/*
 * Each event becomes one info line holding the event type, the name, the user id stored by
 * initMotu (null until that call) and the args. Bundle extras are first flattened into a string
 * map. initMotu also sets that user id as the Motu user nick before enabling the crash reporter
 * with the given listener.
 */
package com.alibaba.doraemon.impl.statistics.ut;

import android.app.Activity;
import android.os.Bundle;

import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.motu.crashreporter.ICrashReportSendListener;
import com.alibaba.motu.crashreporter.MotuCrashReporter;

import java.util.HashMap;
import java.util.Map;

/** User-track events written to the log with url-encoded args; crash reports through Motu. */
public class DoraemonUT {
    private static final String TAG = "DoraemonUT";
    /**
     * Volatile so that an id stored by initMotu on one thread is seen by events logged on other
     * threads.
     */
    private static volatile String sUserId;

    public static void initMotu(String userId, String channel, int runningMode, String appKey, String appSecret,
                                boolean reportAnr, boolean reportNative, ICrashReportSendListener listener) {
        sUserId = userId;
        MotuCrashReporter.getInstance().setUserNick(userId);
        MotuCrashReporter.getInstance().enable(listener);
    }

    public static String getCurrentUserId() {
        return sUserId;
    }

    public static void trackPageEnter(Activity activity, String pageName, Bundle bundle, boolean skipPage) {
        // A null bundle logs as {}; a bundle that fails to flatten also logs as {}, because
        // bundleToMap returns null.
        log("pageEnter", pageName, bundle == null ? null : bundleToMap(bundle));
    }

    /** Like UserTrackUtils.convertToUrlEncodedMap, without its encoding, since log encodes. */
    private static Map<String, String> bundleToMap(Bundle bundle) {
        Map<String, String> map = new HashMap<>();
        try {
            for (String key : bundle.keySet()) {
                // The "ut-map" entry is left out of the logged args.
                if (!"ut-map".equals(key)) {
                    map.put(key, UserTrackUtils.convertObjectToString(bundle.get(key)));
                }
            }
        } catch (Exception ignored) {
            // Any exception while reading the bundle discards every entry collected so far.
            return null;
        }
        return map;
    }

    public static void updatePageSpmCnt(Activity activity, String spmCnt, Map<String, String> args) {
        log("spmCnt", spmCnt, args);
    }

    public static void leavePage(Activity activity, String pageName, Map<String, String> args) {
        log("pageLeave", pageName, args);
    }

    public static void ctrlClicked(String controlName, Map<String, String> args) {
        log("click", controlName, args);
    }

    public static void ctrlClicked(String pageName, String controlName, Map<String, String> args) {
        // Two-part names are joined with an underscore; for example, page "home" and control "btn"
        // log as "home_btn".
        log("click", pageName + "_" + controlName, args);
    }

    public static void customEvent(String pageName, String eventName, Map<String, String> args) {
        log("custom", pageName + "_" + eventName, args);
    }

    private static void log(String type, String name, Map<String, String> args) {
        // A null args map prints as {}.
        DoraemonLog.i(TAG, type + " " + name + " user=" + sUserId + " "
                + (args == null ? "{}" : UserTrackUtils.convertToUrlEncodedMap(args)));
    }
}
