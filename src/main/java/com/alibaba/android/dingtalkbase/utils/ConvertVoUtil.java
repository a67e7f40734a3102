/*
 * Unboxes nullable wrappers with a fallback value and parses strings into numbers or booleans
 * without throwing. Each single-argument method delegates to its two-argument form with zero or
 * false as the fallback.
 */
package com.alibaba.android.dingtalkbase.utils;

import android.text.TextUtils;

import java.util.regex.Pattern;

public class ConvertVoUtil {
    public static boolean convertBoolean(Boolean value) {
        return convertBoolean(value, false);
    }

    /**
     * A non-null wrapper wins over the default, so a stored false stays false even when the
     * default is true.
     */
    public static boolean convertBoolean(Boolean value, boolean defaultValue) {
        return value == null ? defaultValue : value.booleanValue();
    }

    public static byte convertByte(Byte b) {
        return convertByte(b, (byte) 0);
    }

    public static byte convertByte(Byte b, byte defaultValue) {
        return b == null ? defaultValue : b.byteValue();
    }

    public static double convertDouble(Double d) {
        return convertDouble(d, 0.0d);
    }

    public static double convertDouble(Double d, double defaultValue) {
        return d == null ? defaultValue : d.doubleValue();
    }

    public static float convertFloat(Float f) {
        return convertFloat(f, 0.0f);
    }

    public static float convertFloat(Float f, float defaultValue) {
        return f == null ? defaultValue : f.floatValue();
    }

    public static int convertInteger(Integer num) {
        return convertInteger(num, 0);
    }

    public static int convertInteger(Integer num, int defaultValue) {
        return num == null ? defaultValue : num.intValue();
    }

    public static long convertLong(Long l) {
        return convertLong(l, 0);
    }

    public static long convertLong(Long l, long defaultValue) {
        return l == null ? defaultValue : l.longValue();
    }

    /**
     * Hands back the same boxed object when it is non-null; only null is replaced.
     */
    public static Boolean getModelBoolean(Boolean value) {
        return value == null ? Boolean.valueOf(false) : value;
    }

    public static Boolean getModelBoolean(Boolean value, boolean defaultValue) {
        return value == null ? Boolean.valueOf(defaultValue) : value;
    }

    public static Integer getModelInteger(Integer intValue) {
        return intValue == null ? Integer.valueOf(0) : intValue;
    }

    public static Long getModelLong(Long longValue) {
        return longValue == null ? Long.valueOf(0L) : longValue;
    }

    /**
     * Accepts only one or more ASCII digits, so "-5", "+5", "1.0" and "" are all false. A long run
     * such as "99999999999" still matches even though toInt would reject it.
     */
    public static boolean isInteger(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        return Pattern.compile("^[0-9]+$").matcher(str).find();
    }

    public static boolean objectToBoolean(Object object, boolean defaultValue) {
        // Any non-null object is converted through its string form, and Boolean.parseBoolean is
        // true only for "true" in any letter case. So "TRUE" gives true, while "1" or "yes" give
        // false even when the default is true.
        return object != null ? Boolean.parseBoolean(objectToString(object, "")) : defaultValue;
    }

    public static String objectToString(Object object, String defaultValue) {
        return object != null ? String.valueOf(object) : defaultValue;
    }

    /**
     * Empty input or text that cannot be parsed both return 0.0, so a failure cannot be told apart
     * from a real zero. Only NumberFormatException is caught here, unlike the other parsers, which
     * catch every Exception.
     */
    public static double toDouble(String value) {
        if (TextUtils.isEmpty(value)) {
            return 0.0d;
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0.0d;
        }
    }

    public static float toFloat(String f) {
        return toFloat(f, 0.0f);
    }

    public static float toFloat(String f, float defaultValue) {
        if (TextUtils.isEmpty(f)) {
            return defaultValue;
        }
        try {
            return Float.parseFloat(f);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Integer.parseInt does not trim, so " 5" or "12a" return the default; overflow such as
     * "3000000000" also returns the default, after the stack trace is printed.
     */
    public static int toInt(String str, int defaultValue) {
        if (TextUtils.isEmpty(str)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(str);
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    public static int toInteger(String intStr) {
        return toInt(intStr, 0);
    }

    public static long toLong(String longStr) {
        return toLong(longStr, 0);
    }

    /**
     * Same rules as toInt, over the long range: "9223372036854775808" is one past the maximum and
     * gives the default.
     */
    public static long toLong(String longStr, long defaultValue) {
        if (TextUtils.isEmpty(longStr)) {
            return defaultValue;
        }
        try {
            return Long.parseLong(longStr);
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }
}
