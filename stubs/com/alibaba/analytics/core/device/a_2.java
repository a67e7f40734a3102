// Stand-in for the analytics SDK's string helper: appends two parts to a builder.
package com.alibaba.analytics.core.device;

public final class a_2 {
    public static String a(StringBuilder builder, String first, String second) {
        return builder.append(first).append(second).toString();
    }
}
