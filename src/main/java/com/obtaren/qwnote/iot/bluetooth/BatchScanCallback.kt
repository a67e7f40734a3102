/*
 * Receives the whole device list on each push of a long-running scan, or an error.
 */
package com.obtaren.qwnote.iot.bluetooth

import com.obtaren.qwnote.iot.BleDevice

/**
 * 批量设备扫描回调接口（长时扫描使用）
 */
interface BatchScanCallback {
    fun onDevicesUpdated(devices: List<BleDevice>)

    fun onError(
        code: String,
        msg: String,
    )
}
