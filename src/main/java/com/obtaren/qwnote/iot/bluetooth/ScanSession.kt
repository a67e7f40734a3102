/*
 * Runs one Bluetooth LE scan for a session: it checks permission and the adapter, starts a scan
 * filtered to one service UUID, turns each 20-byte manufacturer payload into a BleDevice and
 * reports it according to the session's ScanMode. startScan must run first, because it sets
 * scanRequested and creates a BleStatusMonitor that later drives recoverScan, suspendScan and
 * isLocationEnable through the Scanner interface. Devices go into accumulatedDevices, keyed by
 * serial number, which the scan callback and timer threads share under a lock on that map.
 * Long-running sessions restart the scan on a timer, and a registration failure blocks new starts
 * for 30 seconds.
 */
package com.obtaren.qwnote.iot.bluetooth

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.ParcelUuid
import com.alibaba.doraemon.Doraemon
import com.obtaren.qwnote.iot.BleDevice
import com.obtaren.qwnote.iot.matchesSn
import com.obtaren.qwnote.iot.util.QuabezoAlarmUtil
import com.obtaren.qwnote.iot.util.QuabezoInnerGrayUtils
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import com.obtaren.qwnote.iot.util.FocusUtils
import com.obtaren.qwnote.iot.util.TimerTool
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.ScheduledFuture

/** 单个扫描会话，管理一次扫描的完整生命周期。 */
class ScanSession(
    val sessionId: String,
    val sessionType: ScanType,
    val mode: ScanMode,
    val timeoutMs: Long,
) : BleStatusMonitor.Scanner {
    /**
     * Set from the adapter in startLeScan and cleared by stopScanInternal, so scanOnce returns
     * false until startLeScan fetches a scanner again.
     */
    private var scanner: BluetoothLeScanner? = null
    private var mBluetoothAdapter: BluetoothAdapter? = null
    /**
     * True once startScan passes its permission and adapter checks, and false again after
     * stopSession; recoverScan ignores the monitor while it is false.
     */
    @Volatile private var scanRequested = false
    /**
     * Whether a scan is believed to be registered; startLeScan returns true early while it is set,
     * without registering again.
     */
    @Volatile private var scanning = false
    /**
     * Fixed-rate restart timer used only by LONG_RUNNING sessions; retryTimes counts its ticks.
     */
    private var scanRestartTask: ScheduledFuture<*>? = null
    private var retryTimes = 0

    private var monitor: BleStatusMonitor? = null
    private var timeoutTask: ScheduledFuture<*>? = null
    private var periodicTask: ScheduledFuture<*>? = null

    /**
     * Used both in the ScanFilter and again in onScanResult, where the first advertised service
     * UUID must equal it.
     */
    private val serviceUuid = UUID.fromString("0000FE3C-0000-1000-8000-00805f9b34fb")
    /**
     * Keyed by sn, so a repeated advertisement replaces the older entry and keeps its first-seen
     * position in snapshots; all devices with a blank sn share the single key "unknown".
     */
    private val accumulatedDevices = linkedMapOf<String, BleDevice>()
    /**
     * Epoch milliseconds before which startLeScan refuses to start; 0 means no cooldown.
     */
    @Volatile private var cooldownUntil: Long = 0L

    /**
     * Stops the monitor, the restart timer and the scan, then cancels the timeout and periodic
     * timers, clears devices and resets the request flag, adapter and cooldown, so a later
     * startScan starts from scratch; cancel(false) lets a timer body that is already running
     * finish.
     */
    fun stopSession(reason: String) {
        monitor?.stopMonitor(Doraemon.getContext())
        monitor = null
        stopScanTask(reason)
        stopScanInternal(reason)
        timeoutTask?.cancel(false)
        timeoutTask = null
        periodicTask?.cancel(false)
        periodicTask = null
        synchronized(accumulatedDevices) { accumulatedDevices.clear() }
        scanRequested = false
        mBluetoothAdapter = null
        cooldownUntil = 0L
        BleScanner.notifyStopped(sessionId, reason)
    }

    /**
     * On Android S and later the runtime check is for BLUETOOTH_SCAN, on older versions for
     * ACCESS_FINE_LOCATION; every early return reports through notifyError and leaves
     * scanRequested unchanged.
     */
    @Synchronized
    fun startScan(reason: String) {
        val context = Doraemon.getContext()
        val permission = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            Manifest.permission.BLUETOOTH_SCAN
        } else {
            Manifest.permission.ACCESS_FINE_LOCATION
        }
        if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            QuabezoTraceUtils.i("BleScanner", "[startScan] BLE scan permission denied")
            notifyError("ble_scan_permission_denied", "BLE scan permission denied")
            return
        }
        val bluetoothManager =
            context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        if (bluetoothManager == null) {
            QuabezoTraceUtils.i("BleScanner", "[startScan] bluetoothManager is null!")
            notifyError("-1", "bluetoothManager is null")
            return
        }
        mBluetoothAdapter = bluetoothManager.adapter
        val adapter = mBluetoothAdapter
        if (adapter == null) {
            QuabezoTraceUtils.i("BleScanner", "[startScan] bluetoothAdapter is null!")
            notifyError("-1", "bluetoothAdapter is null")
            return
        }
        // Set before the monitor is created so that recoverScan calls from it are accepted from
        // the start.
        scanRequested = true
        // The monitor is created only once per session, even if startScan is called again.
        if (monitor == null) {
            monitor = BleStatusMonitor(this).also { it.startMonitor(context) }
        }
        val started = startLeScan(reason)
        if (started) {
            // A non-positive timeoutMs means no limit; otherwise the task fires once, e.g. 10000
            // gives an error and a stop request ten seconds after the start.
            if (timeoutMs > 0) {
                timeoutTask?.cancel(false)
                timeoutTask = TimerTool.getInstance().schedule(object : TimerTask() {
                    override fun run() {
                        QuabezoTraceUtils.i("BleScanner", "[timeout] session=$sessionId timeoutMs=$timeoutMs")
                        notifyError("timeout", "scan timeout")
                        BleScanner.stopScan(sessionId, "timeout")
                    }
                }, timeoutMs)
            }
            // The null check keeps a repeated startScan from adding a second periodic timer; each
            // tick sends a snapshot to BleScanner and the Periodic callback while holding the map
            // lock.
            if (periodicTask == null) {
                (mode as? ScanMode.Periodic)?.let { periodic ->
                    periodicTask = TimerTool.getInstance().scheduleAtFixedRate(object : TimerTask() {
                        override fun run() {
                            synchronized(accumulatedDevices) {
                                val snapshot = accumulatedDevices.values.toList()
                                BleScanner.notifyResults(sessionId, snapshot)
                                periodic.callback.onDevicesUpdated(snapshot)
                            }
                        }
                    }, periodic.intervalMs, periodic.intervalMs)
                }
            }
            BleScanner.notifyStarted(sessionId)
        } else {
            // startLeScan returned false because of a cooldown, a missing scanner, a disabled
            // adapter or a failed scanOnce.
            QuabezoTraceUtils.i("BleScanner", "[startScan] bluetooth not ready, fail session=$sessionId")
            notifyError("ble_scan_unavailable", "Bluetooth is not enabled")
            BleScanner.stopScan(sessionId, "bluetooth_not_ready")
        }
    }

    /**
     * The copy is taken inside the lock, but BleScanner is notified outside it, so a slow listener
     * does not block the scan callback or the timers.
     */
    private fun accumulateDevice(device: BleDevice) {
        val snapshot = synchronized(accumulatedDevices) {
            accumulatedDevices[device.sn] = device
            accumulatedDevices.values.toList()
        }
        BleScanner.notifyResults(sessionId, snapshot)
    }

    /**
     * Sends every error to BleScanner and to the callback of whichever of the three modes the
     * session uses.
     */
    private fun notifyError(code: String, message: String) {
        BleScanner.notifyFailed(sessionId, code, message)
        when (val currentMode = mode) {
            is ScanMode.Targeted -> currentMode.callback.onError(code, message)
            is ScanMode.Incremental -> currentMode.callback.onError(code, message)
            is ScanMode.Periodic -> currentMode.callback.onError(code, message)
        }
    }

    /**
     * The cooldown check comes first: if code 2 arrives at t=1000, cooldownUntil is 31000, and a
     * call at t=20000 returns false with 11000 ms remaining. An already-running scan returns true
     * without registering again.
     */
    private fun startLeScan(reason: String): Boolean {
        val now = System.currentTimeMillis()
        if (cooldownUntil > 0L && now < cooldownUntil) {
            val remaining = cooldownUntil - now
            QuabezoTraceUtils.i("BleScanner", "[startScan] scan throttled, cooldown remaining: ${remaining}ms, skip startScan for reason: $reason")
            return false
        }
        if (scanning) {
            QuabezoTraceUtils.i("BleScanner", "[startScan] already scanning, skip duplicate startScan for reason: $reason")
            return true
        }
        val adapter = mBluetoothAdapter
        if (adapter == null) {
            QuabezoTraceUtils.i("BleScanner", "[startScan] mBluetoothAdapter is null!")
            return false
        }
        val bluetoothLeScanner = adapter.bluetoothLeScanner
        // Stored even when null, so scanOnce and stopScanInternal see the adapter's current
        // scanner.
        scanner = bluetoothLeScanner
        if (bluetoothLeScanner != null && adapter.isEnabled) {
            QuabezoTraceUtils.i("BleScanner", "[startScan] reason: $reason")
            val localScanFilter = listOf(
                ScanFilter.Builder()
                    .setServiceUuid(ParcelUuid(serviceUuid))
                    .build(),
            )
            QuabezoTraceUtils.i("BleScanner", "[startBluetooth] startScan")
            // Low latency with report delay 0 delivers each match at once; on SDK 26 and later,
            // non-legacy mode and all PHYs let extended advertisements through.
            val scanSettings = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0)
                .also { builder ->
                    builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        builder.setLegacy(false)
                        builder.setPhy(ScanSettings.PHY_LE_ALL_SUPPORTED)
                        QuabezoTraceUtils.i("BleScanner", "[buildScanSettings] BLE 5.0 extended advertising enabled")
                    }
                }
                .build()
            // Any earlier restart timer is cancelled and retryTimes reset first. The period is
            // getScanDuration() seconds times 1000, e.g. 15 gives a 15000 ms period with the first
            // tick one period after the start.
            if (sessionType == ScanType.LONG_RUNNING) {
                stopScanTask(reason)
                retryTimes = 0
                val periodMs = 1000L * QuabezoInnerGrayUtils.getScanDuration()
                scanRestartTask = TimerTool.getInstance().scheduleAtFixedRate(object : TimerTask() {
                    override fun run() {
                        QuabezoTraceUtils.i("BleScanner", "[startBluetooth] scan timeout no response, session=$sessionId bluetoothLeScanner=$scanner retryTimes=$retryTimes")
                        // Each tick stops and re-registers the scan; if that fails, scanning is
                        // cleared and the timer cancels itself.
                        val restartSucceed = scanOnce(localScanFilter, scanSettings, "restart")
                        if (!restartSucceed) {
                            scanning = false
                            stopScanTask("scan_restart_failed")
                            return
                        }
                        // Ticks with retryTimes 0, 1 and 2 only restart. On the fourth tick the
                        // timer is cancelled after its restart, the scan is switched to balanced
                        // settings and an alarm is raised once.
                        if (retryTimes >= 3) {
                            stopScanTask("scan_timeout_max_time")
                            val lowerScanStarted = scanOnce(localScanFilter, buildLowerScanSettings(), "lowerScan")
                            if (!lowerScanStarted) {
                                scanning = false
                            }
                            QuabezoAlarmUtil.alarmOnce(
                                QuabezoAlarmUtil.KEY_SCAN_TIME_OUT,
                                "扫描设备超时",
                            )
                        }
                        retryTimes++
                    }
                }, periodMs, periodMs)
            }
            // Runs after the restart timer is scheduled, so a failed first start also cancels that
            // timer.
            val started = scanOnce(localScanFilter, scanSettings, reason)
            scanning = started
            if (!started) {
                stopScanTask("scan_start_failed")
            }
            return started
        }
        // Reached when the adapter has no LE scanner or Bluetooth is switched off.
        QuabezoTraceUtils.i("BleScanner", "[startScan] bluetoothLeScanner is null or isEnabled false! ble may not open!")
        return false
    }

    /**
     * Called by BleStatusMonitor. A running scan is stopped first because startLeScan would
     * otherwise return at once on the scanning flag and not register again. The periodic timer is
     * re-created only if it is missing, and no new timeout is scheduled.
     */
    @Synchronized
    override fun recoverScan(reason: String): Boolean {
        if (!scanRequested) {
            QuabezoTraceUtils.i("BleScanner", "[recoverScan] scan request is inactive, ignore: $reason")
            return false
        }
        if (mBluetoothAdapter == null) {
            QuabezoTraceUtils.i("BleScanner", "[recoverScan] bluetoothAdapter is null, ignore: $reason")
            return false
        }
        if (scanning) {
            stopScanInternal(reason)
        }
        val recovered = startLeScan(reason)
        if (recovered && periodicTask == null) {
            (mode as? ScanMode.Periodic)?.let { periodic ->
                periodicTask = TimerTool.getInstance().scheduleAtFixedRate(object : TimerTask() {
                    override fun run() {
                        synchronized(accumulatedDevices) {
                            val snapshot = accumulatedDevices.values.toList()
                            BleScanner.notifyResults(sessionId, snapshot)
                            periodic.callback.onDevicesUpdated(snapshot)
                        }
                    }
                }, periodic.intervalMs, periodic.intervalMs)
            }
        }
        return recovered
    }

    /**
     * Clearing the cooldown lets the next recoverScan start at once; scanRequested is left set so
     * the monitor can resume the scan.
     */
    @Synchronized
    override fun suspendScan(reason: String) {
        stopScanInternal(reason)
        cooldownUntil = 0L
    }

    override fun isScanRequested(): Boolean {
        return scanRequested
    }

    /**
     * One callback instance is used for every start and stop, because the platform matches
     * stopScan to a registered scan by callback.
     */
    private val scanCallback: android.bluetooth.le.ScanCallback = object : android.bluetooth.le.ScanCallback() {
        override fun onScanFailed(errorCode: Int) {
            QuabezoTraceUtils.i("BleScanner", "[onScanFailed] errorCode: $errorCode")
            scanning = false
            // Every failure code goes to BleScanner, but the mode callback is not called here.
            BleScanner.notifyFailed(sessionId, errorCode.toString(), "BLE scan failed")
            // Android 官方 errorCode=2: SCAN_FAILED_APPLICATION_REGISTRATION_FAILED
            // 表示应用注册次数过多，已触发系统限流。立即停止所有定时重试任务，避免继续打日志和重试
            if (errorCode == android.bluetooth.le.ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
                QuabezoTraceUtils.i("BleScanner", "[onScanFailed] SCAN_FAILED_APPLICATION_REGISTRATION_FAILED, stop all retry tasks to avoid throttle")
                stopScanTask("onScanFailed_registration_failed")
                // 记录冷却时间，短时间内不再发起新的扫描尝试，避免继续触发系统限流
                val cooldownMs = 30_000L
                cooldownUntil = System.currentTimeMillis() + cooldownMs
                QuabezoTraceUtils.i("BleScanner", "[onScanFailed] scan throttle cooldown set: ${cooldownMs}ms")
                QuabezoAlarmUtil.alarmOnce(
                    "ble_scan_throttled",
                    "BLE扫描被系统限流，errorCode=$errorCode",
                )
            }
        }

        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            // 读取 BLE 5.0 扩展广播信息，异常时仅记录日志
            if (result != null) {
                try {
                    val device = result.device
                    val address = device?.address ?: ""
                    val name = result.scanRecord?.deviceName ?: ""
                } catch (e: Exception) {
                    QuabezoTraceUtils.i("BleScanner", "[BLE5] logBle5ExtendedInfo exception: ${e.message}")
                }
            }
            // Only the first advertised service UUID is compared. A null scan record skips this
            // check and is then dropped by the manufacturer-data check below.
            val scanRecord = result?.scanRecord
            val serviceUuids = scanRecord?.serviceUuids
            if (scanRecord != null) {
                if (serviceUuids.isNullOrEmpty() || serviceUuids[0] == null) {
                    QuabezoTraceUtils.i("BleScanner", "[onScanResult] no service ${scanRecord.deviceName}")
                    return
                }
                if (serviceUuid != serviceUuids[0].uuid) {
                    QuabezoTraceUtils.i("BleScanner", "[onScanResult] service wrong: ${scanRecord.deviceName}-${serviceUuids[0].uuid}")
                    return
                }
            }
            val manufacturerSpecificData = scanRecord?.manufacturerSpecificData
            val containerSize = manufacturerSpecificData?.size() ?: 0
            if (manufacturerSpecificData == null || containerSize == 0) {
                QuabezoTraceUtils.i("BleScanner", "[onScanResult] info is not available")
                return
            }
            // Each manufacturer entry is handled on its own, and only payloads of exactly 20 bytes
            // are decoded.
            for (index in 0 until containerSize) {
                val data = manufacturerSpecificData.valueAt(index)
                if (data == null || data.size != 20) {
                    QuabezoTraceUtils.i("BleScanner", "[onScanResult] data.length != 20")
                    continue
                }
                // Two uppercase hex characters per byte, so a 20-byte payload gives 40 characters
                // and passes the length check below.
                var hexString = ""
                if (data.isNotEmpty()) {
                    val sb = StringBuilder(data.size * 2)
                    for (element in data) {
                        val value = element.toInt() and 0xFF
                        sb.append(String.format("%02X", value))
                    }
                    hexString = sb.toString()
                }

                var manufactureMap: HashMap<String, String>? = null
                // Hex offsets map to bytes: 6–14 is bytes 3–6 (devId), 14–22 is bytes 7–10
                // (devServId) and 22–30 is bytes 11–14. Each byte of 11–14 becomes one sn
                // character, so hex 41424344 there gives sn "ABCD". major and minor split the same
                // range in two halves.
                manufactureMap = if (hexString.length >= 40) {
                    val decodedFields = hashMapOf<String, String>()
                    var snHex = hexString.substring(22, 30)
                    var sn = ""
                    var i = 0
                    while (i < snHex.length) {
                        val byteHex = snHex.substring(i, i + 2)
                        sn += FocusUtils.toInt(byteHex, 16).toChar()
                        i += 2
                    }
                    decodedFields["sn"] = sn
                    decodedFields["devId"] = hexString.substring(6, 14)
                    decodedFields["devServId"] = hexString.substring(14, 22)
                    decodedFields["major"] = hexString.substring(22, 26)
                    decodedFields["minor"] = hexString.substring(26, 30)
                    decodedFields
                } else {
                    QuabezoTraceUtils.i("BleScanner", "[decodeManufactureData] data len is error!")
                    null
                }
                if (manufactureMap.isNullOrEmpty()) {
                    QuabezoTraceUtils.i("BleScanner", "[onScanResult] manufactureMap is empty!")
                    continue
                }
                // The MAC address, device name (empty when null) and RSSI come from the
                // ScanResult, not from the payload.
                if (null != result) {
                    val device = result.device
                    if (null != device) {
                        manufactureMap["deviceMac"] = device.address
                        manufactureMap["deviceName"] = device.name ?: ""
                    }
                    manufactureMap["rssi"] = result.rssi.toString()
                }
                QuabezoTraceUtils.i(
                    "BleScanner",
                    "[onScanResult] callbackType=$callbackType " +
                        "sn=${manufactureMap["sn"]} " +
                        "devId=${manufactureMap["devId"]} " +
                        "devServId=${manufactureMap["devServId"]} " +
                        "mac=${manufactureMap["deviceMac"]} " +
                        "rssi=${manufactureMap["rssi"]}",
                )
                // A blank sn becomes "unknown"; an RSSI that does not parse becomes 0.
                val bleDevice = BleDevice(
                    sn = manufactureMap["sn"].orEmpty().ifBlank { "unknown" },
                    devId = manufactureMap["devId"].orEmpty(),
                    devServId = manufactureMap["devServId"].orEmpty(),
                    mac = manufactureMap["deviceMac"].orEmpty(),
                    rssi = manufactureMap["rssi"]?.toIntOrNull() ?: 0,
                    name = manufactureMap["deviceName"].orEmpty(),
                )
                // Targeted keeps only devices whose sn matches via matchesSn, reports the first
                // match and stops the session; Incremental reports every device; Periodic only
                // stores it for the periodic timer to report.
                when (val currentMode = mode) {
                    is ScanMode.Targeted -> {
                        if (matchesSn(bleDevice.sn, currentMode.targetSn)) {
                            accumulateDevice(bleDevice)
                            currentMode.callback.onDeviceFound(bleDevice)
                            BleScanner.stopScan(sessionId, "target_found")
                        }
                    }
                    is ScanMode.Incremental -> {
                        accumulateDevice(bleDevice)
                        currentMode.callback.onDeviceFound(bleDevice)
                    }
                    is ScanMode.Periodic -> {
                        synchronized(accumulatedDevices) {
                            accumulatedDevices[bleDevice.sn] = bleDevice
                        }
                    }
                }
            }
        }

        // Each batched result goes through the single-result path with callbackType -1.
        override fun onBatchScanResults(results: MutableList<ScanResult>?) {
            if (results.isNullOrEmpty()) {
                QuabezoTraceUtils.i("BleScanner", "[onBatchScanResults] empty")
                return
            }
            QuabezoTraceUtils.i("BleScanner", "[onBatchScanResults] ${results.size}")
            results.forEach { result -> onScanResult(-1, result) }
        }
    }

    /**
     * Stops any scan registered with this callback before starting again, so restarts never
     * register twice. Returns false when there is no scanner or on SecurityException or
     * IllegalStateException; other exceptions reach the caller.
     */
    private fun scanOnce(
        filters: List<ScanFilter>,
        scanSettings: ScanSettings,
        reason: String,
    ): Boolean {
        QuabezoTraceUtils.i("BleScanner", "[scanOnce] reason: $reason")
        val scannerRef = scanner ?: return false
        return try {
            QuabezoTraceUtils.i("BleScanner", "[scanOnce] bluetoothLeScanner.stopScan")
            scannerRef.stopScan(scanCallback)
            QuabezoTraceUtils.i("BleScanner", "[scanOnce] bluetoothLeScanner.startScan")
            scannerRef.startScan(filters, scanSettings, scanCallback)
            true
        } catch (e: SecurityException) {
            QuabezoTraceUtils.i("BleScanner", "[scanOnce] permission denied: ${e.message}")
            false
        } catch (e: IllegalStateException) {
            QuabezoTraceUtils.i("BleScanner", "[scanOnce] bluetooth unavailable: ${e.message}")
            false
        }
    }

    /**
     * Does nothing, and logs nothing, when no restart timer exists.
     */
    private fun stopScanTask(reason: String) {
        scanRestartTask?.let {
            QuabezoTraceUtils.i("BleScanner", "[stopScanTask] reason: $reason")
            it.cancel(false)
            scanRestartTask = null
        }
    }

    /**
     * Failures are only logged; the scanner reference is cleared even if stopScan throws, and
     * scanning always ends false.
     */
    private fun stopScanInternal(reason: String) {
        QuabezoTraceUtils.i("BleScanner", "[stopScanInternal] reason: $reason")
        try {
            scanner?.run {
                try {
                    QuabezoTraceUtils.i("BleScanner", "[stopScanInternal] bluetoothLeScanner.stopScan")
                    stopScan(scanCallback)
                } catch (e: Exception) {
                    QuabezoTraceUtils.i("BleScanner", "[stopScanInternal] e: ${e.message}")
                }
                scanner = null
            }
        } catch (e: Exception) {
            QuabezoTraceUtils.i("BleScanner", "[stopScanInternal] bluetoothLeScanner.stopScan error: ${e.message}")
        }
        scanning = false
    }

    /**
     * Android P and later ask isLocationEnabled; older versions accept either the GPS or the
     * network provider. A missing LocationManager or an exception leaves the result true.
     */
    override fun isLocationEnable(): Boolean {
        val locationManager = Doraemon.getContext().getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return true
        var result = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            result = locationManager.isLocationEnabled
        } else {
            try {
                result = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            } catch (e: Exception) {
                QuabezoTraceUtils.i("BleScanner", "[isLocationEnable] e: ${e.message}")
            }
        }
        return result
    }

    /**
     * Used after repeated restarts: balanced mode with no SDK 26 extended-advertising options, so
     * it reports less often than the low-latency settings.
     */
    private fun buildLowerScanSettings(): ScanSettings {
        val builder = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
            .setReportDelay(0)
        builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
        QuabezoTraceUtils.i("BleScanner", "[buildLowerScanSettings]")
        return builder.build()
    }
    companion object {
        const val DEFAULT_CALLBACK_FLAGS = 0
    }
}
