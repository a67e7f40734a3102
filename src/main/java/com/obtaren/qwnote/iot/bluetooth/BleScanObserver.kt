package com.obtaren.qwnote.iot.bluetooth

import com.obtaren.qwnote.iot.BleDevice

/**
 * BLE 扫描生命周期观察者
 *
 * 所有回调均携带 sessionId，观察者可据此区分不同扫描会话。
 */
open class BleScanObserver {
    /** 扫描会话已创建并开始 */
    open fun onScanStarted(sessionId: String) {}

    /** 扫描结果变化（新设备发现或已有设备更新） */
    open fun onScanResultsChanged(
        sessionId: String,
        devices: List<BleDevice>,
    ) {}

    /** 扫描会话已停止 */
    open fun onScanStopped(
        sessionId: String,
        reason: String,
    ) {}

    /** 扫描失败 */
    open fun onScanFailed(
        sessionId: String,
        code: String,
        message: String,
    ) {}
}
