/*
 * Two helpers, each returning a new StringBuilder that starts with the given text; they behave
 * alike.
 */
package com.alibaba.android.dingtalk.common.device.bluetooth.beacon;

public final class SyncInitializer {
    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }

    public static StringBuilder startBuilder(String start) {
        return new StringBuilder(start);
    }
}
