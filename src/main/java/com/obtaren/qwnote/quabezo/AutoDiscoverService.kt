/*
 * Runs a periodic BLE scan under one fixed session and reports nearby devices of the target types
 * that are not yet bound, sorted by signal strength, to the caller's DiscoverCallback. Scanning
 * should run only while start has been called, Bluetooth is enabled, and either bound devices are
 * ignored or none exist. refreshScanning re-checks this rule whenever start is called, the
 * bound-device list changes, or a Bluetooth state broadcast arrives. The scanning flag keeps the
 * scan functions from being started or stopped twice in a row. stop clears the callback, so
 * results that arrive afterwards are dropped.
 */
package com.obtaren.qwnote.quabezo

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.obtaren.qwnote.iot.BleDevice
import com.obtaren.qwnote.iot.IotManager
import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.iot.connection.ConnectionEnv
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils

/**
 * The Bluetooth check, scan start and scan stop are function parameters that default to IotManager
 * calls; when context is null, no Bluetooth state receiver is registered.
 */
internal class AutoDiscoverService(
    private val deviceManageService: QuabezoDeviceManageService,
    private val bluetoothEnabledProvider: () -> Boolean = { IotManager.isBluetoothEnabled() },
    context: Context? = ConnectionEnv.context(),
    private val periodicScanStarter: (String, Callback<List<BleDevice>>) -> Unit = { sessionId, callback ->
        IotManager.startPeriodicBleScan(sessionId, callback)
    },
    private val scanStopper: (String, String) -> Unit = { sessionId, reason ->
        IotManager.stopBleScan(sessionId, reason)
    },
) {
    @Volatile
    private var started = false

    // Set true before the scan is started and false on stop or on a scan error, so that
    // refreshScanning can call start or stop only when the state actually changes.
    @Volatile
    private var scanning = false
    private var callback: DiscoverCallback? = null

    @Volatile
    private var ignoreBoundDevices: Boolean = false
    private var boundDevices: List<BoundDevice> = emptyList()

    // Only scanned devices whose devServId equals one of these types' devServId are reported.
    private val targetDeviceTypes = setOf(
        QuabezoDeviceType.A1,
        QuabezoDeviceType.A1_LITE,
        QuabezoDeviceType.A1_PRO,
        QuabezoDeviceType.CLEER,
        QuabezoDeviceType.GLASSES
    )

    private val scanCallback: Callback<List<BleDevice>> = object : Callback<List<BleDevice>> {
        override fun onSuccess(t: List<BleDevice>) {

            // A device is dropped when no target type matches its devServId or when QuabezoIds
            // reports its devId as bound; a blank name falls back to the type's enum name. The
            // sort puts an rssi of -40 ahead of -70.
            val targetDevices = t.mapNotNull { device ->
                val type = targetDeviceTypes.firstOrNull {
                    it.devServId == device.devServId
                }?.takeUnless {
                    QuabezoIds.isBound(device.devId)
                } ?: return@mapNotNull null
                QuabezoDevice(
                    sn = device.sn,
                    name = device.name.ifBlank { type.name },
                    type = type,
                    devId = device.devId,
                    mac = device.mac,
                    rssi = device.rssi
                )
            }.sortedByDescending { it.rssi }
            QuabezoTraceUtils.i("AutoDiscoverService", "[scanCallback] onSuccess targets=$targetDevices")
            // The callback is null after stop, so results that arrive late go nowhere.
            callback?.onDevicesUpdated(targetDevices)
        }

        override fun onException(code: String, msg: String) {
            QuabezoTraceUtils.i("AutoDiscoverService", "[scanCallback] error code=$code msg=$msg")
            // Clearing the flag without calling scanStopper lets the next refreshScanning call
            // start a new scan.
            scanning = false
        }
    }

    init {
        val boundDevicesListener = object : BoundDevicesListener {
            override fun onBoundDevicesUpdated(devices: List<BoundDevice>) {
                boundDevices = devices
                refreshScanning()
            }
        }

        val bluetoothStateReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // The state extra is only logged; refreshScanning reads the current enabled state
                // from bluetoothEnabledProvider.
                if (intent == null || intent.action != BluetoothAdapter.ACTION_STATE_CHANGED) return
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Int.MIN_VALUE)
                QuabezoTraceUtils.i("AutoDiscoverService", "[btState] state=$state")
                refreshScanning()
            }
        }

        deviceManageService.addBoundDeviceObserver(boundDevicesListener)
        context?.registerReceiver(
            bluetoothStateReceiver,
            IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        )
    }

    private fun refreshScanning() {
        // Example: if the service is started and Bluetooth is on, but ignoreBoundDevices is false
        // and one device is bound, then shouldScan is false and any running scan is stopped.
        val shouldScan = started &&
            bluetoothEnabledProvider() &&
            (ignoreBoundDevices || boundDevices.isEmpty())
        
        if (shouldScan) {
            if (!scanning) {
                scanning = true
                QuabezoTraceUtils.i("AutoDiscoverService", "[startScanning]")
                periodicScanStarter(SCAN_SESSION, scanCallback)
            }
        } else {
            if (scanning) {
                scanning = false
                QuabezoTraceUtils.i("AutoDiscoverService", "[stopScanning]")
                scanStopper(SCAN_SESSION, "stop_auto_discover")
            }
        }
    }

    fun stop(reason: String) {
        QuabezoTraceUtils.i("AutoDiscoverService", "[stop] reason=$reason")
        // Clearing started keeps later bound-device or Bluetooth events from restarting the scan.
        started = false
        if (scanning) {
            scanning = false
            QuabezoTraceUtils.i("AutoDiscoverService", "[stopScanning]")
            scanStopper(SCAN_SESSION, "stop_auto_discover")
        }
        callback = null
    }

    fun start(ignoreBoundDevices: Boolean = false, callback: DiscoverCallback) {
        // The fields are set before started becomes true, so refreshScanning sees the new callback
        // and a fresh bound-device snapshot. The listener only updates that snapshot on later
        // changes.
        this.ignoreBoundDevices = ignoreBoundDevices
        this.callback = callback
        boundDevices=deviceManageService.getBoundDevices()
        started = true
        refreshScanning()
    }

    companion object {
        /**
         * The same session id is used to start and stop the scan, so the stop call targets this
         * scan.
         */
        private const val SCAN_SESSION = "quabezo:auto_discover"
    }
}
