// Stand-in for the analytics SDK's string helper: a text followed by a value.
package com.alibaba.analytics.core.db;

public final class c_2 {
    public static String a(String text, Object value) {
        return text + value;
    }
}
