// Stand-in for the analytics SDK's string helper: a builder holding two parts.
package com.alibaba.analytics.core.sync;

public final class b_2 {
    public static StringBuilder a(String first, String second) {
        return new StringBuilder(first).append(second);
    }
}
