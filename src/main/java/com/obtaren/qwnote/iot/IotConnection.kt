/*
 * Handle that callers use for one device: observe state, connect, exchange bytes and disconnect.
 * Optional members default to inert values: the discovery listener is ignored, there is no
 * disconnect reason, the name is empty and the handle is never awaiting discovery.
 */
package com.obtaren.qwnote.iot

// 单 sn 的连接句柄。
abstract class IotConnection {
    /** 状态变化回调。 */
    abstract fun observeState(listener: (ConnectionState) -> Unit)

    open fun setDeviceDiscoveredListener(listener: (() -> Unit)?) {}

    /** 设备回包监听。 */
    abstract fun setDataListener(listener: (ByteArray) -> Unit)

    /** 发送数据。 */
    abstract fun send(data: ByteArray)

    /** 主动断开。 */
    abstract fun disconnect(reason: String)

    open fun disconnectReason(): String? = null

    open val deviceName: String
        get() = ""

    open val isAwaitingDeviceDiscovery: Boolean
        get() = false

    abstract fun connect(callback: ConnectCallback)

    abstract fun getState(): ConnectionState

    abstract val isConnected: Boolean
}
