/*
 * Manages one BLE link for a single sn: connect either dials a cached mac directly or scans by sn
 * first and then dials the mac it finds, under a 30-second main-looper timeout.
 * BleDeviceConnection pushes link state into stateObservable, and the observer routes every change
 * into onStateChanged. That method copies the state into the volatile state field, notifies the
 * single state listener and settles the waiting ConnectCallback. pendingCallback is the shared
 * handshake: whichever of Connected, Disconnected, the timeout, a scan error or disconnect reaches
 * it first clears it, so each connect ends with at most one onSuccess or onError.
 */
package com.obtaren.qwnote.iot

import com.obtaren.qwnote.iot.base.IObserver
import com.obtaren.qwnote.iot.base.Observable
import com.obtaren.qwnote.iot.bluetooth.BleDeviceConnection
import com.obtaren.qwnote.iot.bluetooth.BleScanner
import com.obtaren.qwnote.iot.bluetooth.ScanCallback
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import com.obtaren.qwnote.iot.util.MainLooperHandler

// BLE IoT 连接。connect 时若已知 mac 则直接连接，否则先按 sn 扫描设备，
// 找到后再按 mac 直连，连接成功后回调 onSuccess。
class BleConnection(
    private val sn: String,
    // 调用方如果提前知道 mac 可以直接传进来，这样 connect 会尝试直接连接而不用扫描。
    initialMac: String? = null,
    supportsBleWhenBonded: Boolean = false,
    // 是否刷新 BLE GATT cache。
    refreshGattCache: Boolean = true,
    sendBytesPerSecond: Int = 0,
) : IotConnection() {

    companion object {
        private const val TAG = "BleConnection"
        private const val CONNECT_TIMEOUT_MS = 30_000L

        // 蓝牙未开启时回调给调用方的错误码。
        const val ERROR_BLUETOOTH_DISABLED = "ble_bluetooth_disabled"

        private fun dispatchData(listener: (ByteArray) -> Unit, bytes: ByteArray) {
            listener(bytes)
        }

        /**
         * Null updates are ignored. The listener fires only on a real change, but the Connected
         * and Disconnected handling below runs even when connect already set that state.
         */
        private fun onStateChanged(connection: BleConnection, newState: ConnectionState?) {
            QuabezoTraceUtils.i(TAG, "[onState] sn=${connection.sn} state=$newState")
            if (newState == null) return
            if (connection.state != newState) {
                connection.state = newState
                connection.stateListener?.invoke(newState)
            }
            when (newState) {
                ConnectionState.Connected -> {
                    MainLooperHandler.instance().removeCallbacks(connection.timeoutTask)

                    // pendingCallback is cleared before onSuccess runs, so a repeated Connected
                    // report cannot fire success twice.
                    val callback = connection.pendingCallback
                    if (callback != null) {
                        connection.pendingCallback = null
                        QuabezoTraceUtils.i(TAG, "[connect] connected, fire pending onSuccess sn=${connection.sn}")
                        callback.onSuccess()
                    }
                }
                // A Disconnected report counts as a failure only while a connect is still waiting;
                // otherwise it just updates state.
                ConnectionState.Disconnected -> {
                    if (connection.pendingCallback != null) {
                        connection.failConnect("disconnect", "connect disconnected")
                    }
                }
                else -> {}
            }
        }
        /**
         * Acts only while still Connecting with a waiting callback, so a timer that runs late
         * after success or failure does nothing.
         */
        private fun onConnectTimeout(connection: BleConnection) {
            if (connection.state == ConnectionState.Connecting && connection.pendingCallback != null) {
                QuabezoTraceUtils.i(TAG, "[connect] timeout sn=${connection.sn}")
                connection.failConnect("timeout", "connect timeout")
            }
        }
    }

    /**
     * Shared with BleDeviceConnection as its state sink; this instance's observer is attached in
     * init.
     */
    private val stateObservable: Observable<ConnectionState> =
        Observable(ConnectionState.Disconnected, false)
    private val deviceConnection = BleDeviceConnection(
        stateObservable,
        supportsBleWhenBonded,
        refreshGattCache,
        sendBytesPerSecond
    )

    // 给扫描流程用的唯一 tag，避免同 sn 多段扫描冲突。
    private val connectTag = "connect:$sn:${System.identityHashCode(this)}"

    // 已发现/已配置目标设备的 mac hint。
    @Volatile
    private var mac: String? = initialMac?.takeIf { it.isNotBlank() }

    /**
     * Non-null exactly while a connect call is waiting for its outcome.
     */
    private var pendingCallback: ConnectCallback? = null
    /**
     * Only one listener is held; each observeState call replaces the previous one.
     */
    private var stateListener: ((ConnectionState) -> Unit)? = null
    private var deviceDiscoveredListener: (() -> Unit)? = null

    private val stateObserver = IObserver<ConnectionState> { newState ->
        onStateChanged(this, newState)
    }

    /**
     * Written by connect, disconnect, failConnect and observer callbacks; volatile so every thread
     * reads the latest value.
     */
    @Volatile
    private var state: ConnectionState = ConnectionState.Disconnected

    /**
     * Must stay below the stateObserver declaration, because initializers run in source order and
     * an earlier init would register a null observer.
     */
    init {
        stateObservable.regist(stateObserver)
    }

    private val timeoutTask = Runnable { onConnectTimeout(this) }

    /**
     * Replays the current state at once, so a late subscriber sees Connecting or Connected without
     * waiting for the next change.
     */
    override fun observeState(listener: (ConnectionState) -> Unit) {
        stateListener = listener
        listener(state)
    }

    override fun setDataListener(listener: (ByteArray) -> Unit) {
        deviceConnection.setRawDataListener { bytes ->
            dispatchData(listener, bytes)
        }
    }

    override fun setDeviceDiscoveredListener(listener: (() -> Unit)?) {
        deviceDiscoveredListener = listener
    }

    override fun connect(callback: ConnectCallback) {
        QuabezoTraceUtils.i(TAG, "[connect] sn=$sn")
        // An already live GATT link succeeds at once, without arming the timer or storing the
        // callback.
        if (isConnected) {
            QuabezoTraceUtils.i(TAG, "[connect] already GATT-connected, return success sn=$sn")
            if (state != ConnectionState.Connected) {
                state = ConnectionState.Connected
                stateListener?.invoke(state)
            }
            callback.onSuccess()
            return
        }
        // A Bluetooth-off rejection happens before any state change, so state stays as it was.
        if (!IotManager.isBluetoothEnabled()) {
            QuabezoTraceUtils.i(TAG, "[connect] reject because bluetooth is disabled sn=$sn")
            callback.onError(ERROR_BLUETOOTH_DISABLED, "Bluetooth is disabled")
            return
        }
        // A new connect replaces any earlier waiting callback, and the replaced callback is never
        // answered.
        pendingCallback = callback
        if (state != ConnectionState.Connecting) {
            state = ConnectionState.Connecting
            stateListener?.invoke(state)
        }

        // The timer is removed before it is posted, so repeated connect calls restart the
        // 30-second window instead of stacking timers.
        MainLooperHandler.instance().removeCallbacks(timeoutTask)
        MainLooperHandler.instance().postDelayed(timeoutTask, CONNECT_TIMEOUT_MS)

        // 已知 mac 时跳过扫描直接连接。
        val knownMac = mac
        if (knownMac != null) {
            QuabezoTraceUtils.i(TAG, "[connect] use known mac sn=$sn mac=$knownMac")
            deviceConnection.directConnectByMac(knownMac, 0)
            return
        }

        // The scan window equals the connect timeout, 30_000 ms, so the scan and the timer end
        // together.
        BleScanner.scanForDevice(
            connectTag,
            sn,
            CONNECT_TIMEOUT_MS,
            object : ScanCallback {
                override fun onDeviceFound(device: BleDevice) {
                    // 拿到新 mac 就缓存。
                    mac = device.mac
                    pendingCallback?.onDiscover()
                    deviceDiscoveredListener?.invoke()
                    QuabezoTraceUtils.i(TAG, "[connect] scan hit sn=$sn mac=${device.mac}, directConnect")
                    deviceConnection.directConnectByMac(device.mac, 0)
                }

                override fun onError(code: String, msg: String) {
                    failConnect(code, msg)
                }
            }
        )
        // Bluetooth is checked again after the scan starts; if it went off in between and nothing
        // has settled yet, the attempt fails.
        if (!IotManager.isBluetoothEnabled() && pendingCallback != null) {
            failConnect(ERROR_BLUETOOTH_DISABLED, "Bluetooth is disabled")
        }
    }

    override fun send(data: ByteArray) {
        deviceConnection.sendBleMessage(data, "iot_send")
    }

    override fun disconnect(reason: String) {
        QuabezoTraceUtils.i(TAG, "[disconnect] sn=$sn reason=$reason")
        MainLooperHandler.instance().removeCallbacks(timeoutTask)
        BleScanner.stopScan(connectTag, "disconnect:sn=$sn")

        // The callback is detached before close, so a Disconnected report caused by close does not
        // route it through failConnect.
        val callback = pendingCallback
        pendingCallback = null

        deviceConnection.close(reason)

        // Forces the observable to Disconnected even if close did not report that state itself.
        stateObservable.set(ConnectionState.Disconnected)

        if (state != ConnectionState.Disconnected) {
            state = ConnectionState.Disconnected
            stateListener?.invoke(state)
        }
        callback?.onError("disconnect", reason)

    }

    internal fun retryMtu(): Int = deviceConnection.retryMtuSize

    override val deviceName: String
        get() = deviceConnection.bleName ?: ""

    override val isConnected: Boolean
        get() = deviceConnection.isBleConnect

    internal fun currentMtu(): Int = deviceConnection.currentMtuSize

    override fun disconnectReason(): String? {
        return deviceConnection.disconnectReason
    }

    /**
     * True only during the scan phase: the connection is Connecting and no mac is known yet.
     */
    override val isAwaitingDeviceDiscovery: Boolean
        get() = state == ConnectionState.Connecting && mac == null

    override fun getState(): ConnectionState = state

    // IotManager 复用已有实例时更新目标 mac。
    internal fun updateDeviceMac(newMac: String?) {
        // A null or blank value keeps the current mac.
        if (!newMac.isNullOrBlank()) mac = newMac
    }

    // 连接失败：停止计时与扫描，只回调一次 pendingCallback。
    private fun failConnect(code: String, msg: String) {
        MainLooperHandler.instance().removeCallbacks(timeoutTask)
        BleScanner.stopScan(connectTag, "connect_failed:sn=$sn")

        val callback = pendingCallback
        pendingCallback = null
        // A GATT attempt still running is closed so it cannot link later; a refused bonded device
        // is no longer connecting and keeps its disconnect reason.
        if (deviceConnection.isBleConnecting) deviceConnection.close(msg)
        // ConnectFailed makes IotManager.obtain build a new instance instead of reusing this one.
        if (state != ConnectionState.ConnectFailed) {
            state = ConnectionState.ConnectFailed
            stateListener?.invoke(state)
        }
        callback?.onError(code, msg)
    }
}
