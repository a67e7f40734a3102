/*
 * Names the two scan states; no behaviour is attached to them.
 */
package com.obtaren.qwnote.iot.bluetooth;

/**
 * 扫描状态枚举
 */
public enum ScanState {
    IDLE,
    SCANNING
}
