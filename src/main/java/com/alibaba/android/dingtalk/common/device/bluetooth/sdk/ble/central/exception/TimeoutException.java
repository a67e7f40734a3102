/*
 * A GATT operation or connect attempt that got no answer within its timeout.
 */
package com.alibaba.android.dingtalk.common.device.bluetooth.sdk.ble.central.exception;

public class TimeoutException extends Exception {
    public TimeoutException(String message) {
        super(message);
    }
}
