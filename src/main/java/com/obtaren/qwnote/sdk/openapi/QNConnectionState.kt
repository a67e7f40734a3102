/*
 * Lists the four states a device connection can report, including failure.
 */
package com.obtaren.qwnote.sdk.openapi

/** 设备连接状态。 */
enum class QNConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    CONNECT_FAILED,
}
