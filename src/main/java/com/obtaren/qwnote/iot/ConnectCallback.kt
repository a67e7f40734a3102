/*
 * Reports the outcome of one connect attempt; onDiscover is optional.
 */
package com.obtaren.qwnote.iot

// BLE 连接结果回调：
// - onSuccess：连接成功；
// - onDiscover：扫描到目标设备；
// - onError ：连接失败。
interface ConnectCallback {
    fun onSuccess()

    fun onDiscover() {}

    fun onError(code: String, msg: String)
}
