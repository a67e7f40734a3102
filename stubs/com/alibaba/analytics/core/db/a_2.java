// Stand-in for the analytics SDK's string helper: joins three parts.
package com.alibaba.analytics.core.db;

public final class a_2 {
    public static String a(String first, String second, String third) {
        return first + second + third;
    }
}
