package com.alibaba.doraemon.utils;

public class Base62 {
    private static final char[] DIGITS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    /** The digits of a non-negative value in base 62, most significant first; 0 gives "0". */
    public static String encode(long value) {
        if (value == 0) {
            return "0";
        }
        StringBuilder sb = new StringBuilder();
        while (value > 0) {
            sb.append(DIGITS[(int) (value % 62)]);
            value /= 62;
        }
        return sb.reverse().toString();
    }
}
