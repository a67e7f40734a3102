// Stand-in for the analytics SDK's path helper: joins two parts.
package com.alibaba.analytics.core.store;

public final class PathStrings {
    public static String concat(String first, String second) {
        return first + second;
    }
}
