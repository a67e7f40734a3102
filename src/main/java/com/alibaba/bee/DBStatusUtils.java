/*
 * Saves and reads, per tag, the time in milliseconds at which a database was created, using the
 * app's default SharedPreferences.
 */
package com.alibaba.bee;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;


public class DBStatusUtils {
    private static final String KEY_DB_CREATE_TIME = "db_create_time_";

    /**
     * Values returned by getDbCreateTime: -1 means the arguments or preferences were unusable, and
     * 0 means no time has been stored.
     */
    public static final int DB_TIME_INVALID = -1;
    public static final int DB_TIME_NO_EXIST = 0;


    /**
     * A null context, an empty tag or missing preferences leave storage unchanged. Otherwise the
     * current time is stored under a key built from KEY_DB_CREATE_TIME and the tag.
     */
    public static void markDbCreateTime(Context context, String tag) {
        if (context == null || TextUtils.isEmpty(tag)) {
            return;
        }
        SharedPreferences instance = PreferenceManager.getDefaultSharedPreferences(context);
        if (instance == null) {
            return;
        }
        final String key = KEY_DB_CREATE_TIME + tag;
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read right afterwards sees the new value.
        instance.edit().putLong(key, System.currentTimeMillis()).apply();
    }

    /**
     * Returns -1 for a null context, an empty tag or missing preferences, and 0 when nothing is
     * stored under the prefix plus tag.
     */
    public static long getDbCreateTime(Context context, String tag) {
        if (context == null || TextUtils.isEmpty(tag)) {
            return DB_TIME_INVALID;
        }
        SharedPreferences instance = PreferenceManager.getDefaultSharedPreferences(context);
        if (instance == null) {
            return DB_TIME_INVALID;
        }
        return instance.getLong(KEY_DB_CREATE_TIME + tag, DB_TIME_NO_EXIST);
    }
}
