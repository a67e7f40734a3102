/*
 * Creates a StringBuilder that starts with the given text.
 */
package com.alibaba.android.dingtalk.common.device.bluetooth.beacon;

public final class StringBuilderHelper {
    public static StringBuilder create(String start) {
        return new StringBuilder(start);
    }
}
