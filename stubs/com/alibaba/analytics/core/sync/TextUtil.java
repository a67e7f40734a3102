// Stand-in for the analytics SDK's string helper: a builder holding two parts.
package com.alibaba.analytics.core.sync;

public final class TextUtil {
    public static StringBuilder concatToBuilder(String first, String second) {
        return new StringBuilder(first).append(second);
    }
}
