/*
 * Channel check; isGlobal answers false on every call.
 */
package com.alibaba.doraemon;

public class ChannelTypeUtils {
    public static boolean isGlobal() {
        return false;
    }
}
