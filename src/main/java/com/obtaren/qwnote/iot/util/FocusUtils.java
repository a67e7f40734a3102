/*
 * Parses a string in the given radix and returns 0 for any unparsable value, so "zz" in radix 16
 * and "0" give the same result.
 */
package com.obtaren.qwnote.iot.util;

public final class FocusUtils {
    private FocusUtils() {
    }

    public static int toInt(String value, int radix) {
        try {
            return Integer.parseInt(value, radix);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
