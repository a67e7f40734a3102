/*
 * Helpers that turn analytics arguments into strings: they format boxed values, percent-encode
 * text with UTF-8, and copy a Bundle or Map into a new map of encoded values. They also build
 * dotted spm strings by keeping the first two segments of a page spm and appending new C and D
 * segments, and check that event-id arguments parse as ints. Failures are logged or swallowed,
 * never thrown: callers get "", null or the input map back. Logging and event-id checks are
 * skipped when the running mode is 4.
 */
package com.alibaba.doraemon.impl.statistics.ut;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.performance.DDStringBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UserTrackUtils {
    private static final String TAG = "UserTrackUtils";
    private static final String EVENT_ID = "EVENTID";
    private static final String FIELD_EVENT_ID = "_field_event_id";

    /**
     * Null becomes "", and a String is returned unchanged. The boxed primitives are appended to a
     * StringBuilder, so Integer 5 gives "5" and Double 1.0 gives "1.0"; any other type uses its
     * own toString.
     */
    public static String convertObjectToString(Object value) {
        if (value == null) {
            return "";
        }
        if ((value instanceof String)) {
            return (String) value;
        }
        if ((value instanceof Integer)) {
            return new StringBuilder("").append(((Integer) value).intValue()).toString();
        }
        if ((value instanceof Long)) {
            return new StringBuilder("").append(((Long) value).longValue()).toString();
        }
        if ((value instanceof Double)) {
            return new StringBuilder("").append(((Double) value).doubleValue()).toString();
        }
        if ((value instanceof Float)) {
            return new StringBuilder("").append(((Float) value).floatValue()).toString();
        }
        if ((value instanceof Short)) {
            return new StringBuilder("").append(((Short) value).shortValue()).toString();
        }
        if ((value instanceof Byte)) {
            return new StringBuilder("").append(((Byte) value).byteValue()).toString();
        }
        if ((value instanceof Boolean)) {
            return new StringBuilder("").append(((Boolean) value).toString()).toString();
        }
        if ((value instanceof Character)) {
            return new StringBuilder("").append(((Character) value).toString()).toString();
        }
        return value.toString();
    }

    /**
     * The name says UTF-8, but the text is URL-encoded with UTF-8 as the charset, e.g. "a b&c"
     * becomes "a+b%26c". Null or empty input gives "", and if the encoding fails the original text
     * is returned unencoded.
     */
    public static String convertToUTF8(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        try {
            text = URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.w("StackTrace", e);
        }
        return text;
    }

    /**
     * Returns null for a null or empty bundle and for any exception; otherwise returns a new map.
     */
    public static Map<String, String> convertToUrlEncodedMap(Bundle bundle) {
        try {
            if (bundle == null) {
                return null;
            }
            if ((bundle.size() <= 0) || (bundle.keySet() == null)) {
                return null;
            }
            Iterator<String> iterator = bundle.keySet().iterator();
            HashMap<String, String> result = new HashMap<String, String>();
            while (true) {
                if (!(iterator.hasNext())) {
                    break;
                }
                String key;
                try {
                    // A key whose iteration throws is skipped, not fatal to the whole conversion.
                    key = iterator.next();
                } catch (Throwable ignored) {
                    continue;
                }
                if (TextUtils.isEmpty(key)) {
                    continue;
                }

                // A key whose value is null is kept with this two-space placeholder, and the
                // "ut-map" check below is never reached for it.
                String value = "  ";
                if (bundle.get(key) != null) {
                    // "ut-map" is only dropped when it has a non-null value.
                    if (key.equals("ut-map")) {
                        continue;
                    }
                    value = convertToUTF8(convertObjectToString(bundle.get(key)));
                    // Values that format to "" (for example an empty String) are dropped rather
                    // than stored.
                    if ((TextUtils.isEmpty(key)) || (TextUtils.isEmpty(value))) {
                        continue;
                    }
                }
                result.put(key, value);
            }
            return result;
        } catch (Exception ignored) {
        }
        return null;
    }

    public static Map<String, String> convertToUrlEncodedMap(Map<String, String> map) {
        return convertToUrlEncodedMap(true, map);
    }

    /**
     * Null gives null, and an empty map is returned as the same instance rather than a copy.
     * Otherwise a new map is built with empty keys dropped and values encoded when encode is true;
     * null values then become "" through convertToUTF8. On any exception the original map is
     * returned unencoded.
     */
    public static Map<String, String> convertToUrlEncodedMap(boolean encode, Map<String, String> map) {
        try {
            if (map == null) {
                return null;
            }
            if (map.size() <= 0) {
                return map;
            }
            Iterator<String> iterator = map.keySet().iterator();
            HashMap<String, String> result = new HashMap<String, String>();
            while (true) {
                if (!(iterator.hasNext())) {
                    break;
                }
                String key = iterator.next();
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                result.put(key, encode ? convertToUTF8(map.get(key)) : map.get(key));
            }
            return result;
        } catch (Exception ignored) {
        }
        return map;
    }

    /**
     * Needs a non-empty spmD and a valid A.B.C result from getSpmABCWithSpmC, then appends
     * ".spmD": ("a.b.c.d", "x", "y") gives "a.b.x.y". Any failure gives "".
     */
    public static String getSpmABCDWithSpmCD(String spmCnt, String spmC, String spmD) {
        if (TextUtils.isEmpty(spmD)) {
            if (4 != Doraemon.getRunningMode()) {
                DoraemonLog.e("UserTrackUtils", "getSpmABCDWithSpmCD:invalid parameter spmD=" + spmD);
            }
            return "";
        }
        spmCnt = getSpmABCWithSpmC(spmCnt, spmC);
        if (!TextUtils.isEmpty(spmCnt)) {
            return new DDStringBuilder(spmCnt).append(".").append(spmD).toString();
        }
        return "";
    }

    /**
     * Keeps the first two dot-separated segments of spmCnt and appends spmC, and only when spmCnt
     * has exactly 2 or 4 segments: "a.b.c.d" or "a.b" with "x" both give "a.b.x", while "a.b.c"
     * gives "". Empty inputs also give "".
     */
    public static String getSpmABCWithSpmC(String spmCnt, String spmC) {
        if (TextUtils.isEmpty(spmC)) {
            if (4 != Doraemon.getRunningMode()) {
                DoraemonLog.e("UserTrackUtils", "getSpmABCWithSpmC:invalid parameter spmC=" + spmC);
            }
            return "";
        }
        if (TextUtils.isEmpty(spmCnt)) {
            if (4 != Doraemon.getRunningMode()) {
                DoraemonLog.e("UserTrackUtils", "invalid pageCnt");
            }
            return "";
        }

        // split takes a regex, so the dot is escaped to split on literal periods.
        String[] parts = spmCnt.split("\\.");
        DDStringBuilder builder = new DDStringBuilder();
        if ((parts != null) && ((parts.length == 4) || (parts.length == 2))) {
            return builder.append(parts[0]).append(".").append(parts[1]).append(".").append(spmC).toString();
        }
        if (4 != Doraemon.getRunningMode()) {
            DoraemonLog.e("UserTrackUtils", "getSpmABCDWithSpmCD:invalid parameter spmCnt=" + spmCnt + ",spmC=" + spmC);
        }
        return "";
    }

    /**
     * Returns true only when an event-id key is present and its value is not an int.
     * _field_event_id is checked in preference to EVENTID, so EVENTID is ignored whenever both are
     * present. A null value makes parseInt throw NumberFormatException and so counts as invalid;
     * "12a" does too. Running mode 4 and a null map always give false.
     */
    public static boolean isArgsInvalid(Map<String, String> args) {
        if (4 == Doraemon.getRunningMode() || args == null) {
            return false;
        }
        if (args.containsKey(FIELD_EVENT_ID)) {
            String fieldEventId = args.get(FIELD_EVENT_ID);
            try {
                Integer.parseInt(fieldEventId);
            } catch (NumberFormatException ignored) {
                return true;
            }
        } else if (args.containsKey(EVENT_ID)) {
            String eventId = args.get(EVENT_ID);
            try {
                Integer.parseInt(eventId);
            } catch (NumberFormatException ignored) {
                return true;
            }
        }
        return false;
    }
}
