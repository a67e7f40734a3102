/*
 * Link lifecycle; ConnectFailed marks a failed attempt, separate from Disconnected.
 */
package com.obtaren.qwnote.iot

// BLE 连接状态。
enum class ConnectionState {
    Disconnected,
    Connecting,
    Connected,
    ConnectFailed
}
