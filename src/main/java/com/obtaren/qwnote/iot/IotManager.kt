/*
 * Tracks at most one BLE connection, keyed by sn, behind synchronized obtain, peek, release and
 * disconnectAll, so switching devices tears down the previous link first. currentConnection and
 * currentSn are always set and cleared together. Scan helpers forward BleScanner results to a
 * Callback by session id, and the remaining functions check runtime permissions, whether the
 * adapter is on and whether location services are on, using ConnectionEnv's context.
 */
package com.obtaren.qwnote.iot

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.provider.Settings
import com.obtaren.qwnote.iot.bluetooth.BatchScanCallback
import com.obtaren.qwnote.iot.bluetooth.BleScanner
import com.obtaren.qwnote.iot.bluetooth.ScanCallback
import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.iot.connection.ConnectionEnv
import java.util.LinkedHashMap

object IotManager {
    private var currentConnection: BleConnection? = null
    private var currentSn: String? = null

    @Synchronized
    fun obtain(
        sn: String,
        mac: String? = null,
        supportsBleWhenBonded: Boolean = false,
        refreshGattCache: Boolean = true,
        sendBytesPerSecond: Int = 0
    ): IotConnection {
        val existing = currentConnection
        // False when no sn is tracked yet.
        val sameSn = currentSn?.let { matchesSn(sn, it) } == true

        // An instance is reused only while Connecting or Connected, and only its mac hint is
        // updated; the other arguments are ignored. For example, after a 30-second timeout the
        // state is ConnectFailed, so the next obtain builds a new BleConnection.
        if (sameSn &&
            existing != null &&
            existing.getState() != ConnectionState.Disconnected &&
            existing.getState() != ConnectionState.ConnectFailed
        ) {
            existing.updateDeviceMac(mac)
            return existing
        }

        // For the same sn, the old instance is replaced without disconnect because it is already
        // Disconnected or ConnectFailed.
        if (!sameSn) {
            existing?.disconnect("switch_device")
        }

        return BleConnection(
            sn = sn,
            initialMac = mac,
            supportsBleWhenBonded = supportsBleWhenBonded,
            refreshGattCache = refreshGattCache,
            sendBytesPerSecond = sendBytesPerSecond
        ).also {
            currentConnection = it
            currentSn = sn
        }
    }

    @Synchronized
    fun peek(sn: String): IotConnection? {
        // Returns the tracked connection in any state, including ConnectFailed, or null for
        // another sn.
        if (currentSn?.let { matchesSn(sn, it) } == true) return currentConnection
        return null
    }

    @Synchronized
    fun release(sn: String) {
        val current = currentSn
        // Releasing an sn that is not tracked does nothing.
        if (current != null && matchesSn(sn, current)) {
            currentConnection?.disconnect("release")
            currentConnection = null
            currentSn = null
        }
    }

    @Synchronized
    fun currentMtu(): Int = currentConnection?.currentMtu() ?: 0

    @Synchronized
    fun disconnectAll(reason: String) {
        currentConnection?.disconnect(reason)
        currentConnection = null
        currentSn = null
    }

    fun hasBluetoothRuntimePermissions(): Boolean {
        val context = ConnectionEnv.context() ?: return false
        // Android 12 and later require both the scan and connect permissions, while older versions
        // require fine location; without a context the result is false.
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT
            )
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        return permissions.all { permission ->
            context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
        }
    }

    fun isBluetoothEnabled(): Boolean {
        val context = ConnectionEnv.context() ?: return false
        // On Android 12 and later, a missing BLUETOOTH_CONNECT grant reports false before the
        // adapter is queried.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
        return (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)
            ?.adapter
            ?.isEnabled == true
    }

    fun isLocationServiceEnabledForBleScan(): Boolean {
        // From Android 12 the check is skipped and reports true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return true

        val context = ConnectionEnv.context() ?: return false
        // Android 9 and later ask LocationManager, while older versions read LOCATION_MODE and
        // treat a missing value as off.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            (context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager)
                ?.isLocationEnabled == true
        } else {
            Settings.Secure.getInt(
                context.contentResolver,
                Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF
            ) != Settings.Secure.LOCATION_MODE_OFF
        }
    }

    @Synchronized
    fun retryMtu(): Int = currentConnection?.retryMtu() ?: 0

    fun startBleScan(sessionId: String, timeoutMs: Long, callback: Callback<List<BleDevice>>) {
        BleScanner.scanIncremental(sessionId, timeoutMs, object : ScanCallback {
            // Keyed by sn in insertion order, so a repeat hit replaces the entry in place. Each
            // hit sends the whole list, for example [A], then [A, B], then [A, B] again with A's
            // newer rssi.
            private val devices = LinkedHashMap<String, BleDevice>()

            override fun onDeviceFound(device: BleDevice) {
                devices[device.sn] = device
                callback.onSuccess(devices.values.toList())
            }

            override fun onError(code: String, msg: String) {
                // The error code is forwarded, but the scanner's message is replaced with a fixed
                // text.
                callback.onException(code, "start scan failed")
            }
        })
    }

    fun startPeriodicBleScan(
        sessionId: String,
        callback: Callback<List<BleDevice>>,
        intervalMs: Long = 3_000L
    ) {
        BleScanner.scanPeriodic(
            sessionId,
            intervalMs,
            0L,
            object : BatchScanCallback {
                // Each batch is forwarded exactly as the scanner delivers it.
                override fun onDevicesUpdated(devices: List<BleDevice>) {
                    callback.onSuccess(devices)
                }

                override fun onError(code: String, msg: String) {
                    callback.onException(code, msg)
                }
            }
        )
    }

    /**
     * sessionId must match the id that started the scan.
     */
    fun stopBleScan(sessionId: String, reason: String = "stopScan") {
        BleScanner.stopScan(sessionId, reason)
    }
}

/**
 * 比较两个完整 SN 字符串
 *
 * 规则：忽略大小写，检查其中一个是否以另一个结尾。
 * 例如扫描到 "QWHUIYIC1E24DE2"，连接设备 SN 为 "C1E24DE2"，则后者结尾匹配，视为同一设备。
 */
internal fun matchesSn(firstSn: String, secondSn: String): Boolean =
    (firstSn.isNotEmpty() && secondSn.isNotEmpty() && (firstSn.endsWith(secondSn, ignoreCase = true) || secondSn.endsWith(firstSn, ignoreCase = true)))
