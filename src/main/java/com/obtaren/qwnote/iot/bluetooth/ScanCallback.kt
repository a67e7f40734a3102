/*
 * Receives short-scan devices one at a time, or an error code and message.
 */
package com.obtaren.qwnote.iot.bluetooth

import com.obtaren.qwnote.iot.BleDevice

/**
 * 短期设备扫描回调接口（用于配网和目标查找等短期扫描场景）
 */
interface ScanCallback {
    fun onDeviceFound(device: BleDevice)

    fun onError(
        code: String,
        msg: String,
    )
}
