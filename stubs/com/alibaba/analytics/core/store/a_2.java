// Stand-in for the analytics SDK's string helper: joins two parts.
package com.alibaba.analytics.core.store;

public final class a_2 {
    public static String a(String first, String second) {
        return first + second;
    }
}
