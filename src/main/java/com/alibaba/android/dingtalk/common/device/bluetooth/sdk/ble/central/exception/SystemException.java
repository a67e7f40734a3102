/*
 * A GATT operation that the system refused or that failed on the link; the message says which
 * step and carries the status.
 */
package com.alibaba.android.dingtalk.common.device.bluetooth.sdk.ble.central.exception;

public class SystemException extends Exception {
    public SystemException(String message) {
        super(message);
    }
}
