/*
 * Reads two general switches through DoraemonSwitch; without a provider, only-trace is off and
 * double-write is on.
 */
package com.alibaba.doraemon;

public class HolmesManager {
    public static boolean isOnlyTrace() {
        return DoraemonSwitch.isFeatureOpen("general", "holmes_only_trace_android", false);
    }

    public static boolean isDoubleWrite() {
        return DoraemonSwitch.isFeatureOpen("general", "holmes_double_write_android", true);
    }
}
