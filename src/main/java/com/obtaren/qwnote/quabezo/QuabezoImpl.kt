/*
 * Acts as the single entry point for a recording device: it routes scanning, binding, connecting,
 * unbinding, settings, files and OTA upgrades to collaborating services and keeps at most one
 * active device session. Every session is built through QuabezoSessionImpl and passed to track,
 * which makes it the active session and sends its state, recording and local-file events to the
 * registered listener lists. Binding and unbinding refresh the bound-device list from the server
 * before the next step runs. Account switches, LiteRPC readiness and upload configuration share a
 * lock-guarded set of flags that decides when pending file recovery may start. OTA, takeover
 * checks and auto-connect read the active session lazily through lambdas, so they always see the
 * current one.
 */
package com.obtaren.qwnote.quabezo

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.obtaren.qwnote.account.AccountService
import com.obtaren.qwnote.base.api.QNServiceRegistry
import com.obtaren.qwnote.base.utils.QNStatOperation
import com.obtaren.qwnote.quabezo.a1.A1RpcServer
import com.obtaren.qwnote.quabezo.file.AutoMinutesService
import com.obtaren.qwnote.quabezo.file.QuabezoCloudMinutesFile
import com.obtaren.qwnote.quabezo.file.QuabezoFilePartition
import com.obtaren.qwnote.quabezo.file.QuabezoFileService
import com.obtaren.qwnote.quabezo.file.QuabezoFileServiceImpl
import com.obtaren.qwnote.quabezo.ota.QuabezoOtaCallback
import com.obtaren.qwnote.quabezo.ota.QuabezoOtaConfirmation
import com.obtaren.qwnote.quabezo.ota.QuabezoOtaCoordinator
import com.obtaren.qwnote.quabezo.ota.QuabezoOtaObserver
import com.obtaren.qwnote.quabezo.ota.QuabezoOtaRequest
import com.obtaren.qwnote.quabezo.ota.QuabezoOtaSnapshot
import com.obtaren.qwnote.quabezo.ota.QuabezoOtaStateListener
import com.obtaren.qwnote.quabezo.ota.QuabezoSessionOtaDevice
import com.obtaren.qwnote.quabezo.ota.HttpQuabezoOtaPackageDownloader
import com.obtaren.qwnote.quabezo.ota.SystemQuabezoOtaWifiConnector
import com.obtaren.qwnote.quabezo.rpc.dingtalk.device_setting.models.SettingDTO
import com.obtaren.qwnote.quabezo.sync.DeviceInfoChangeSync
import com.obtaren.qwnote.quabezo.sync.DeviceUnbindCoordinator
import com.obtaren.qwnote.quabezo.sync.DeviceUnbindSync
import com.obtaren.qwnote.quabezo.sync.QuabezoEventPushDispatcher
import com.obtaren.qwnote.framework.diagnostics.clientalarm.QNAlarmCode
import com.obtaren.qwnote.framework.diagnostics.clientalarm.QNAlarmManager
import com.obtaren.qwnote.iot.BleDevice
import com.obtaren.qwnote.iot.ConnectionState
import com.obtaren.qwnote.iot.IotConnection
import com.obtaren.qwnote.iot.IotManager
import com.obtaren.qwnote.iot.bluetooth.BleScanObserver
import com.obtaren.qwnote.iot.bluetooth.BleScanner
import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.iot.connection.ConnectionEnv
import com.obtaren.qwnote.iot.connection.ConnectionProviders
import com.obtaren.qwnote.iot.connection.IotModuleDependency
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import com.obtaren.qwnote.paas.offline.OfflineMinutesService
import com.obtaren.qwnote.paas.upload.MinutesUploadService
import com.obtaren.qwnote.rpc.LiteRPC
import com.obtaren.qwnote.rpc.LiteRpcConnectionState
import com.obtaren.qwnote.rpc.LiteSubscription
import java.io.File
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.LazyThreadSafetyMode
import kotlin.jvm.internal.Ref
import quabezo.internal.SessionDisconnectHandler

/**
 * [Quabezo] 的实现：协调扫描、绑定、连接、设备设置、文件与 OTA 等能力，并维护当前活跃会话及各组监听者。
 */
internal class QuabezoImpl constructor(context: Context) : Quabezo {

    /**
     * A random id per instance tags this object's discovery scans, so the shared BleScanner
     * callbacks can tell them apart from bind scans and from other scanners.
     */
    private val discoverySessionId: String = "quabezo:discovery:${UUID.randomUUID()}"

    companion object {
        private const val TAG = "QuabezoImpl"

        /**
         * Sets up the IoT connection environment with the application context. It must run before
         * any connection is obtained through IotManager. The gray switch always returns true, and
         * IoT alarms are only written to the trace log.
         */
        @JvmStatic
        @JvmName("init")
        fun init(context: Context) {
            ConnectionEnv.set(
                context.applicationContext,
                IotModuleDependency.Builder()
                    .gray(object : ConnectionProviders.GrayProvider {
                        override fun getBoolean(key: String, def: Boolean) = true
                        override fun getString(key: String, def: String) = def
                    })
                    .alarm { alarmCode, _ ->
                        QuabezoTraceUtils.w(TAG, "iotAlarm=$alarmCode")
                    }
                    .build()
            )
        }

    }

    private val appContext = context.applicationContext
    private val takeoverIgnoreState = ConnectionTakeoverIgnoreState(appContext)
    private val blockStore = SharedPreferencesDeviceConnectionBlockStore(appContext)
    /**
     * rpcServer and server are the same object. The concrete A1RpcServer type is kept so
     * settingPushHandler can call applyDeviceSettingPush, while every other collaborator only gets
     * the QuabezoServer view.
     */
    private val rpcServer = A1RpcServer()
    private val server: QuabezoServer = rpcServer
    private val lastSelectedDeviceStorage = SharedPreferencesLastSelectedDeviceStorage(appContext)
    /**
     * The lambda opens a BoundDeviceStorage for whichever account deviceManageService activates,
     * so bound-device data is stored per account.
     */
    private val deviceManageService: QuabezoDeviceManageServiceImpl = QuabezoDeviceManageServiceImpl(
        server,
        { accountId -> BoundDeviceStorage.initialize(appContext, accountId) },
        lastSelectedDeviceStorage
    )
    private val settingService: QuabezoSettingServiceImpl = QuabezoSettingServiceImpl(server)
    /**
     * Gets the per-device file encryption secret from two sources: one lambda reads the secret
     * held by deviceManageService, the other asks settingService for it with the identity's
     * device, account type and account id. activateAccount clears it so secrets never carry over
     * between accounts.
     */
    private val fileEncryptionSecretResolver: QuabezoFileEncryptionSecretResolver =
        QuabezoFileEncryptionSecretResolver(
            { identity -> deviceManageService.deviceSecret(identity) },
            { identity, callback ->
                settingService.queryFileEncryptionSecret(
                    identity.deviceId,
                    identity.accountType,
                    identity.accountId,
                    callback
                )
            }
        )
    /**
     * The file service receives a lambda, not a session, so each read returns whatever session is
     * active at that moment, including null.
     */
    private val fileService: QuabezoFileServiceImpl = QuabezoFileServiceImpl(server, { activeSession })
    /**
     * Drives automatic minutes generation from local-file events. track registers it as each
     * session's file-sync listener, and triggerPendingRecovery calls it once the readiness flags
     * allow.
     */
    internal val autoMinutesService: AutoMinutesService = AutoMinutesService(fileService, settingService)
    /**
     * Handles per-phone connection enabling and takeover requests for bound devices. The lambdas
     * let it read the active device id and look up bound devices on demand, and the named handlers
     * let it disconnect or resume this phone and hand takeover requests to takeOverService.
     */
    internal val deviceConnectionCoordinator: DeviceConnectionCoordinator = DeviceConnectionCoordinator(
        server,
        ::handleTakeoverRequested,
        ::notifyDeviceConnectionChanged,
        { activeSession?.deviceId },
        blockStore,
        { deviceId -> boundDevices.firstOrNull { QuabezoIds.matches(it.devId, deviceId) } },
        onCurrentPhoneBlocked = ::handleCurrentPhoneBlocked,
        onCurrentPhoneEnabled = ::handleCurrentPhoneEnabled
    )
    /**
     * OTA timers are posted to and removed from the main looper through this handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The OTA coordinator keeps its package cache under the app cache directory and creates
     * upgrade tasks through the server. It reaches the device through whichever session is active
     * at that moment. The last lambda asks auto-connect to check again for a device the OTA waits
     * for, only while auto-connect is not blocked; autoConnectService is lazy, so naming it here
     * before its declaration is fine.
     */
    internal val otaCoordinator: QuabezoOtaCoordinator = QuabezoOtaCoordinator(
        File(appContext.cacheDir, "quabezo_ota"),
        { request, callback ->
            server.createOtaUpgradeTask(
                request.deviceId,
                request.forceUpgrade,
                request.version,
                callback
            )
        },
        { activeSession?.let(::QuabezoSessionOtaDevice) },
        HttpQuabezoOtaPackageDownloader(),
        SystemQuabezoOtaWifiConnector(appContext),
        { runnable, delayMs -> mainHandler.postDelayed(runnable, delayMs) },
        { runnable -> mainHandler.removeCallbacks(runnable) },
        { if (!autoConnectService.isBlocked()) autoConnectService.check() }
    )

    /**
     * Copy-on-write lists let listeners be added or removed from any thread, even during a
     * notification loop, without a ConcurrentModificationException; each loop walks a snapshot.
     */
    private val bindObservers = CopyOnWriteArrayList<QuabezoBindObserver>()
    private val scanObservers = CopyOnWriteArrayList<QuabezoScanObserver>()
    /**
     * Holds the filter of the latest startScan call, so bleScanObserver can filter the results it
     * pushes to scan observers.
     */
    private var scanRequest = ScanRequest()
    /**
     * Passes shared BleScanner events on to scan observers only when the session id is this
     * instance's discovery id, so bind-time scanForDevice sessions never reach them.
     */
    private val bleScanObserver = object : BleScanObserver() {
        override fun onScanStarted(sessionId: String) {
            if (sessionId == discoverySessionId) {
                for (observer in scanObservers) {
                    observer.onStart()
                }
            }
        }

        override fun onScanResultsChanged(sessionId: String, devices: List<BleDevice>) {
            if (sessionId != discoverySessionId) return
            // Pushed updates use the stored scanRequest, while the startScan callback uses the
            // request captured at call time. Both apply the same filter.
            val filtered = filterScannedDevices(devices, scanRequest)
            for (observer in scanObservers) {
                observer.onDevicesChanged(filtered)
            }
        }

        override fun onScanStopped(sessionId: String, reason: String) {
            if (sessionId == discoverySessionId) {
                for (observer in scanObservers) {
                    observer.onStopped()
                }
            }
        }

        override fun onScanFailed(sessionId: String, code: String, message: String) {
            // A scan that ends by timing out is not reported as an error; observers still learn
            // about it through onStopped.
            if (sessionId == discoverySessionId && code != "timeout") {
                // A missing scan permission is reported as 1008, the same code bind and connect
                // return with "Bluetooth permission denied", so callers handle both the same way.
                val errorCode = if (code == "ble_scan_permission_denied") QuabezoErrors.ERROR_BLUETOOTH_PERMISSION_DENIED else code
                for (observer in scanObservers) {
                    observer.onError(errorCode, message)
                }
            }
        }
    }
    /**
     * Each list feeds one kind of event. State, record and local-file listeners are fed by track's
     * session callbacks, and device-setting listeners by settingPushHandler.
     */
    internal val stateListeners = CopyOnWriteArrayList<QuabezoStateListener>()
    internal val recordListeners = CopyOnWriteArrayList<QuabezoRecordListener>()
    internal val localFileListeners = CopyOnWriteArrayList<QuabezoLocalFileListener>()
    private val sessionListeners = CopyOnWriteArrayList<QuabezoSessionListener>()
    private val unbindListeners = CopyOnWriteArrayList<QuabezoUnbindListener>()
    private val deviceConnectionListeners = CopyOnWriteArrayList<QuabezoDeviceConnectionListener>()
    private val deviceSettingListeners = CopyOnWriteArrayList<QuabezoDeviceSettingListener>()
    internal val autoConnectTimeoutListeners = CopyOnWriteArrayList<QuabezoAutoConnectTimeoutListener>()
    @Volatile
    internal var currentAccountId: String? = null
    /**
     * The LiteRPC connection-state subscription made in init. release unsubscribes it and sets it
     * to null.
     */
    private var liteSubscription: LiteSubscription? = null
    /**
     * Handles a pushed device setting. rpcServer turns the push into a changed-setting record or
     * returns null, in which case nothing happens. The settings cache is updated before listeners
     * are told, so a listener that reads settings back sees the new value.
     */
    private val settingPushHandler: (SettingDTO) -> Unit = settingPush@{ notification ->
        val changed = rpcServer.applyDeviceSettingPush(notification) ?: return@settingPush
        settingService.applyPush(changed.deviceId, changed.settingKey, notification.settingValue)
        for (listener in deviceSettingListeners) {
            listener.onDeviceSettingChanged(changed)
        }
    }
    /**
     * Guards liteRpcReady, pendingFilesRecovering and minutesUploadConfigured, so the recovery
     * gate in triggerPendingRecovery checks and sets them as one atomic step.
     */
    private val stateLock = Any()
    /**
     * At most one session is active. track sets it, and it goes back to null only when that same
     * session closes or is unbound. Volatile because network callbacks and lambdas read it from
     * other threads.
     */
    @Volatile
    internal var activeSession: QuabezoSessionImpl? = null
    /**
     * Lazy creation lets the OTA gate and takeOverService name the service before it exists. Mode
     * NONE adds no locking, so the first access must not race across threads.
     */
    private val autoConnectService: AutoConnectService by lazy(LazyThreadSafetyMode.NONE) {
        AutoConnectService(this, deviceManageService)
    }
    private val autoDiscoverService: AutoDiscoverService by lazy(LazyThreadSafetyMode.NONE) {
        AutoDiscoverService(deviceManageService)
    }
    /**
     * Runs connection-takeover checks, prompts and completions. It gets lambdas for the active
     * device id, bound-device lookup and list refresh, plus the connection-change and
     * auto-connect-timeout fan-out to this class's listeners.
     */
    private val takeOverService: TakeOverService by lazy(LazyThreadSafetyMode.NONE) {
        TakeOverService(
            deviceConnectionCoordinator,
            autoConnectService,
            takeoverIgnoreState,
            { boundDevices },
            QuabezoStateProvider(this),
            QuabezoDeviceProvider(this),
            ManualDeviceConnector(this),
            AutoConnectTimeoutNotifier(this)
        )
    }
    /**
     * True only while LiteRPC reports READY. It is one of the four conditions
     * triggerPendingRecovery needs.
     */
    private var liteRpcReady = false
    /**
     * Set once a recovery has been started, so repeated triggers do not start it again. It is
     * reset when LiteRPC leaves READY, when the upload service is removed, or when the account
     * changes, so the next qualifying trigger recovers again.
     */
    private var pendingFilesRecovering = false
    /**
     * The connected session last reported to session listeners. notifyConnectedSessionChanged
     * compares against it so listeners are told only when the session changes by identity.
     */
    private var lastConnectedSession: QuabezoSession? = null
    /**
     * Runs when an unbind is detected: if the active session is for the unbound device it is
     * disconnected, and bound-device observers are told either way so they reload the list.
     */
    private val deviceUnboundHandler: (String) -> Unit = unbound@{ deviceId ->
        QuabezoTraceUtils.i(TAG, "[deviceUnbound] devId=$deviceId")
        activeSession?.takeIf { QuabezoIds.matches(it.deviceId, deviceId) }
            ?.let { session ->
                QuabezoTraceUtils.i(TAG, "[deviceUnbound] disconnect active session devId=$deviceId")
                session.disconnect()
            }
        deviceManageService.notifyBoundDeviceObservers()
    }
    /**
     * True while a MinutesUploadService is configured. It is one of the recovery-gate conditions.
     */
    private var minutesUploadConfigured = false

    /**
     * Read fresh from deviceManageService on every access, never cached, so each lookup sees the
     * latest reconciled list.
     */
    private val boundDevices: List<BoundDevice>
        get() = deviceManageService.getBoundDevices()

    /**
     * Matches by exact devId first, then falls back to a serial-number match. connectedSession
     * uses it to read a 4G device's online status.
     */
    internal fun findBoundDeviceForSession(session: QuabezoSession): BoundDevice? {
        return boundDevices.firstOrNull { it.devId == session.deviceId }
            ?: boundDevices.firstOrNull { QuabezoIds.matchesSn(session.sn, it.sn) }
    }

    /**
     * Callers may pass either a serial number or a device id. A serial number that a bound device
     * carries is swapped for that device's devId, and any other value is returned unchanged.
     * Example: with a bound device sn "S1", devId "D1", "S1" becomes "D1", and "D1" stays "D1".
     */
    internal fun resolveBoundDeviceId(sn: String): String =
        boundDevices.firstOrNull { it.sn == sn }?.devId ?: sn

    /**
     * Turns raw BLE results into QuabezoDevices for one request. A device is dropped if its type is
     * unknown or 4G, if it does not match the requested serial, if its type is not requested, or
     * if bound devices are excluded and it is already bound.
     */
    private fun filterScannedDevices(devices: List<BleDevice>, request: ScanRequest): List<QuabezoDevice> {
        // 任一类型未指定 devServId 时不按类型过滤
        val typeFilterMatchesAll = request.types.any { it.devServId == null }
        return devices.mapNotNull { device ->
            val type = QuabezoDeviceType.fromDevServId(device.devServId.toIntOrNull(16))
            // A null targetSn accepts every serial.
            val targetMatched = request.targetSn == null || QuabezoIds.matchesSn(request.targetSn, device.sn)
            // 4G devices are never offered from a BLE scan, and neither are OTHER types.
            if (type == QuabezoDeviceType.OTHER || type.is4G || !targetMatched) return@mapNotNull null
            if (!typeFilterMatchesAll && type !in request.types) return@mapNotNull null
            // excludeBound checks the bound marker in the scanned devId itself, not the account's
            // bound-device list.
            if (request.excludeBound && QuabezoIds.isBound(device.devId)) return@mapNotNull null
            QuabezoDevice(
                device.sn,
                device.name.ifBlank { type.name },
                type,
                device.devId,
                device.mac,
                device.rssi
            )
        }
    }

    /**
     * Registers with BleScanner, the setting-push dispatcher and the device-change and unbind sync
     * channels, then activates the current account and starts watching LiteRPC. During this first
     * activation LiteRPC is not yet marked ready and no upload service is configured, so file
     * recovery waits for a later trigger.
     */
    init {
        BleScanner.addObserver(bleScanObserver)
        QuabezoEventPushDispatcher.addSettingEventListener(settingPushHandler)
        DeviceInfoChangeSync.ensureRegistered()
        DeviceUnbindSync.ensureRegistered()
        // A change to a device's info only makes bound-device observers reload the list; the
        // active session is not touched.
        DeviceInfoChangeSync.addDeviceChangedListener { deviceId ->
            QuabezoTraceUtils.i(TAG, "[deviceChanged] devId=$deviceId")
            deviceManageService.notifyBoundDeviceObservers()
        }
        // The unbind coordinator gets the same last-selected storage that deviceManageService
        // uses, so both work on one stored selection.
        DeviceUnbindCoordinator.lastSelectedDeviceStorage = lastSelectedDeviceStorage
        DeviceUnbindCoordinator.addListener(deviceUnboundHandler)
        // A 4G session counts as connected only while its bound record reports it online, so every
        // bound-list update recomputes the connected session.
        deviceManageService.addBoundDeviceObserver(object : BoundDevicesListener {
            override fun onBoundDevicesUpdated(devices: List<BoundDevice>) {
                notifyConnectedSessionChanged()
            }
        })
        // Running through the public activateAccount means the first account goes through the same
        // normalisation and bound-list refresh as any later switch.
        activateAccount(AccountService.getInstance().currentAccountId())
        val liteRpc = LiteRPC.getInstance()
        // Subscribes first and then seeds liteRpcReady from the current state, so readiness is
        // known even if no state change ever arrives.
        liteSubscription = liteRpc.addConnectionStateListener(::onLiteRpcConnectionStateChanged)
        synchronized(stateLock) {
            liteRpcReady = liteRpc.connectionState() == LiteRpcConnectionState.READY
        }
        // Publishes the three sub-services in the shared registry, so other modules can reach the
        // same instances this class uses.
        QNServiceRegistry.register(QuabezoFileService::class.java, fileService)
        QNServiceRegistry.register(QuabezoSettingService::class.java, settingService)
        QNServiceRegistry.register(QuabezoDeviceManageService::class.java, deviceManageService)
    }

    /**
     * Records LiteRPC readiness under the lock. Losing READY clears the in-progress recovery flag,
     * so the next READY can start recovery again; the trigger itself runs outside the lock.
     */
    private fun onLiteRpcConnectionStateChanged(state: LiteRpcConnectionState) {
        val ready: Boolean
        synchronized(stateLock) {
            ready = state == LiteRpcConnectionState.READY
            liteRpcReady = ready
            if (!ready) {
                pendingFilesRecovering = false
            }
        }
        QuabezoTraceUtils.i(TAG, "[liteRpcConnection] state=$state")
        if (ready) {
            triggerPendingRecovery("liteRpcReady")
        }
    }

    /**
     * Binding reports start, success and failure to bind observers, then returns the result to the
     * caller. Steps: check the serial and Bluetooth permission, scan for that serial under a
     * one-off session id, then hand the found device to bindUnboundDevice.
     */
    override fun bind(request: BindRequest, callback: Callback<QuabezoSession>) {
        for (observer in bindObservers) {
            // The loop walks a snapshot of the list, so contains() skips an observer that an
            // earlier observer removed during this pass.
            if (bindObservers.contains(observer)) observer.onStart(request.sn, request.type)
        }
        // Wraps the caller's callback so observers and the failure alarm run on every exit path,
        // including the early validation failures below.
        val observedCallback = object : Callback<QuabezoSession> {
            override fun onSuccess(result: QuabezoSession) {
                for (observer in bindObservers) {
                    if (bindObservers.contains(observer)) observer.onSuccess(request.sn, request.type)
                }
                callback.onSuccess(result)
            }

            override fun onException(code: String, msg: String) {
                // Code 1005 is not raised as a bind-failure alarm. connectSession uses 1005 when a
                // session was closed or replaced before its connection finished.
                if (code != QuabezoErrors.ERROR_DEVICE_CONNECTION_CANCELLED) {
                    QNAlarmManager.report(
                        QNAlarmCode.DEVICE_BIND_FAILED,
                        mapOf(
                            "stage" to "bind",
                            "errorCode" to code,
                            "deviceType" to request.type.name
                        )
                    )
                }
                for (observer in bindObservers) {
                    if (bindObservers.contains(observer)) {
                        observer.onFailed(request.sn, request.type, code, msg)
                    }
                }
                callback.onException(code, msg)
            }
        }
        // ifBlank runs the block only for a blank serial; its return leaves bind itself after
        // reporting 1015.
        val sn = request.sn.ifBlank {
            observedCallback.onException(QuabezoErrors.ERROR_INVALID_ARGUMENT, "binding requires serial number")
            return
        }
        if (!IotManager.hasBluetoothRuntimePermissions()) {
            observedCallback.onException(QuabezoErrors.ERROR_BLUETOOTH_PERMISSION_DENIED, "Bluetooth permission denied")
            return
        }
        QuabezoTraceUtils.i(TAG, "[bind] start sn=$sn")
        // A fresh session id per bind keeps this scan apart from the discovery scan, so
        // bleScanObserver ignores its events.
        BleScanner.scanForDevice(
            "quabezo:bind:${UUID.randomUUID()}",
            sn,
            callback = BindInternalScanCallback(sn, observedCallback, this, request)
        )
    }

    /**
     * Drops any active session, then builds a new one over the MAC just found, with an empty
     * device id because the device is not bound yet. The new session becomes active before the
     * bind handshake. After a successful bind the bound list is refreshed, and
     * connectBoundSessionAfterRefresh decides how to connect.
     */
    internal fun bindUnboundDevice(request: BindRequest, device: BleDevice, callback: Callback<QuabezoSession>) {
        val sn = request.sn
        // Only one session may be active, so the old one is disconnected before a new connection
        // is obtained.
        activeSession?.disconnect()
        // The BLE options come from the requested type, since no bound record exists for this
        // device yet.
        val connection = IotManager.obtain(
            sn,
            device.mac,
            request.type.supportsBleWhenBonded,
            request.type.refreshGattCache,
            request.type.bleSendBytesPerSecond
        )
        val session = QuabezoSessionImpl(
            sn,
            "",
            connection,
            server,
            deviceManageService,
            fileService,
            settingService,
            ::refreshDevicePropertiesAfterProtocolConnected
        )
        // Tracking before bind means session listeners see the bind session as active, and its
        // close handler releases the IoT connection.
        track(session)
        session.bind(object : Callback<Unit> {
            override fun onSuccess(result: Unit) {
                // Bound devices are reloaded so the newly bound device can be found by id or
                // serial in the next step; if the reload fails, the bind session is thrown away.
                queryBoundDevicesAndReconcile("bind success", object : Callback<List<BoundDevice>> {
                    override fun onSuccess(result: List<BoundDevice>) {
                        connectBoundSessionAfterRefresh(session, result, callback)
                    }

                    override fun onException(code: String, msg: String) {
                        discard(session, sn)
                        callback.onException(code, msg)
                    }
                })
            }

            override fun onException(code: String, msg: String) {
                discard(session, sn)
                callback.onException(code, msg)
            }
        })
    }

    /**
     * Picks the bound record that matches the bind session by id or serial. A 4G device is
     * switched to a session with no BLE link, or to an existing matching 4G session; any other
     * device connects the bind session over BLE.
     */
    internal fun connectBoundSessionAfterRefresh(
        session: QuabezoSessionImpl,
        devices: List<BoundDevice>,
        callback: Callback<QuabezoSession>
    ) {
        // Marks the bound device as selected before connecting, whichever branch follows.
        deviceManageService.setSelectedDevice(session.deviceId)
        val boundDevice = devices.firstOrNull {
            QuabezoIds.matches(session.deviceId, it.devId) || QuabezoIds.matchesSn(session.sn, it.sn)
        }
        // A type that is null or not 4G takes the BLE path below.
        if (boundDevice != null && boundDevice.type?.is4G == true) {
            // An active 4G session that is not this bind session and matches the same device by id
            // or serial is reused; the new BLE session is disconnected.
            val existingSession = activeSession?.takeIf { it !== session && it.is4G }
            if (existingSession != null &&
                (QuabezoIds.matches(existingSession.deviceId, boundDevice.devId) ||
                    QuabezoIds.matchesSn(existingSession.sn, boundDevice.sn))
            ) {
                QuabezoTraceUtils.i(
                    TAG,
                    "[bind] reuse existing 4G session sn=${session.sn} deviceId=${boundDevice.devId}"
                )
                session.disconnect()
                callback.onSuccess(existingSession)
                return
            }
            QuabezoTraceUtils.i(
                TAG,
                "[bind] 4G device activated, rebuild session without ble sn=${session.sn} deviceId=${boundDevice.devId}"
            )
            // The BLE connection is released under the session's serial. connectSession then builds
            // a session without a BLE connection because the bound type is 4G.
            session.disconnect()
            IotManager.release(session.sn)
            // MANUAL is passed as the trigger, so connectSession also records the device selection
            // as manual.
            connectSession(session.sn, boundDevice.devId, QuabezoConnectTrigger.MANUAL, devices, object : Callback<QuabezoSession> {
                override fun onSuccess(result: QuabezoSession) {
                    callback.onSuccess(result)
                }

                override fun onException(code: String, msg: String) {
                    callback.onException(code, msg)
                }
            })
            return
        }
        // For BLE devices the bind session itself connects. A failure disconnects it and releases
        // its connection.
        session.connect(object : Callback<Unit> {
            override fun onSuccess(result: Unit) {
                callback.onSuccess(session)
            }

            override fun onException(code: String, msg: String) {
                discard(session, session.sn)
                callback.onException(code, msg)
            }
        })
    }

    @Synchronized
    override fun connect(deviceId: String, trigger: QuabezoConnectTrigger, callback: Callback<QuabezoSession>) {
        // Unlike the takeover helpers, lookup here is an exact devId comparison, not
        // QuabezoIds.matches.
        val device = boundDevices.firstOrNull { it.devId == deviceId }
        val sn = device?.sn.orEmpty()
        if (deviceId.isBlank()) {
            callback.onException(QuabezoErrors.ERROR_INVALID_ARGUMENT, "connection requires deviceId")
            return
        }
        if (device == null || sn.isBlank()) {
            callback.onException(QuabezoErrors.ERROR_DEVICE_NOT_BOUND, "device is not bound to current account")
            return
        }
        // The coordinator decides whether this phone is disabled for the device. If so the request
        // fails before any session is touched.
        if (deviceConnectionCoordinator.isCurrentPhoneBlocked(device)) {
            QuabezoTraceUtils.i(TAG, "[connect] reject disabled trusted phone sn=$sn deviceId=${device.devId}")
            callback.onException(QuabezoErrors.ERROR_DEVICE_CONNECTION_BLOCKED, "Current phone is disabled for this device")
            return
        }
        val is4G = device.type?.is4G == true
        val existingSession = activeSession
        // With a session already active, resolvePreferredConnectionTrigger gives the trigger that
        // may replace it, based on the preferred device, the last-selected device and whether the
        // active device is still bound.
        val takeoverTrigger = if (existingSession != null) {
            resolvePreferredConnectionTrigger(
                device,
                deviceManageService.getPreferredDevice(),
                deviceManageService.getLastSelectedDevice(),
                existingSession.deviceId,
                isActiveSessionDeviceBound(existingSession.deviceId, deviceManageService.getBoundDevices())
            )
        } else {
            null
        }
        // AUTO and OTHERS requests may replace an active session only when their trigger equals
        // the takeover trigger worked out above. Example: an AUTO request while a session exists
        // and the takeover trigger is MANUAL fails with 1006.
        val skipProximityPriorityConnect = trigger == QuabezoConnectTrigger.AUTO || trigger == QuabezoConnectTrigger.OTHERS
        if (skipProximityPriorityConnect && existingSession != null && trigger != takeoverTrigger) {
            QuabezoTraceUtils.i(TAG, "[connect] skip background request because active session exists sn=$sn trigger=$trigger")
            callback.onException(QuabezoErrors.ERROR_DEVICE_AUTO_CONNECT_SKIPPED, "background connection cannot replace an active session")
            return
        }
        // A 4G device needs no Bluetooth, so auto-connect stops and the BLE checks are skipped.
        if (is4G) {
            stopAutoConnecting()
        } else {
            if (!IotManager.hasBluetoothRuntimePermissions()) {
                callback.onException(QuabezoErrors.ERROR_BLUETOOTH_PERMISSION_DENIED, "Bluetooth permission denied")
                return
            }
            if (!IotManager.isBluetoothEnabled()) {
                QuabezoTraceUtils.i(TAG, "[connect] reject because bluetooth is disabled sn=$sn trigger=$trigger")
                callback.onException(QuabezoErrors.ERROR_BLUETOOTH_DISABLED, "Bluetooth is disabled")
                return
            }
            if (autoConnectService.isBlocked()) {
                callback.onException(QuabezoErrors.ERROR_DEVICE_CONNECTION_BLOCKED, "device connection is blocked during takeover")
                return
            }
            // A BLE connect cancels every pending takeover check before a new one is scheduled in
            // connectSession.
            takeOverService.cancelAll()
            // Replacing an active 4G session with a BLE one restarts auto-connect.
            if (existingSession?.is4G == true) {
                startAutoConnecting()
            }
        }

        // Records the connect outcome with the trigger and device type, using OTHER when the type
        // is unknown. The wrapper below records success or failure before the caller's callback
        // runs.
        val operationStat = QNStatOperation(
            "device",
            "connect",
            mapOf(
                "trigger" to trigger.name,
                "quabezoDeviceType" to (device.type?.name ?: "OTHER")
            )
        )

        val connectedCallback = object : Callback<QuabezoSession> {
            override fun onSuccess(result: QuabezoSession) {
                operationStat.finish(true)
                callback.onSuccess(result)
            }

            override fun onException(code: String, msg: String) {
                operationStat.finish(false, code)
                callback.onException(code, msg)
            }
        }

        QuabezoTraceUtils.i(TAG, "[connect] start sn=$sn deviceId=$deviceId trigger=$trigger is4G=$is4G")
        // The bound list is read again here and passed to connectSession.
        connectSession(sn, deviceId, trigger, deviceManageService.getBoundDevices(), connectedCallback)
    }

    /**
     * Runs a takeover check at once for a device matched by QuabezoIds.matches. An unknown id is
     * only logged.
     */
    override fun checkConnectionTakeover(deviceId: String, trigger: QuabezoConnectTrigger) {
        val device = boundDevices.firstOrNull { QuabezoIds.matches(it.devId, deviceId) }
        if (device == null) {
            QuabezoTraceUtils.i(
                TAG,
                "[checkConnectionTakeover] skip missing deviceId=$deviceId trigger=$trigger"
            )
            return
        }
        takeOverService.checkNow(device, trigger)
    }

    /**
     * Stops only pending takeover checks for the device; an established session is left alone.
     */
    override fun stopConnecting(deviceId: String) {
        takeOverService.cancelCheckTakeOver(deviceId)
    }

    /**
     * Cancels takeover checks for the device before disconnecting, so a pending check cannot act
     * on the closing session. A null session does nothing.
     */
    override fun disconnect(session: QuabezoSession?) {
        if (session == null) return
        stopConnecting(session.deviceId)
        session.disconnect()
    }

    /**
     * Both connection-enable operations need the device in the current bound list, matched by
     * exact devId, and fail with 1007 otherwise.
     */
    override fun queryDeviceConnectionEnabled(deviceId: String, callback: Callback<Boolean>) {
        val device = boundDevices.firstOrNull { it.devId == deviceId }
        if (device == null) {
            callback.onException(QuabezoErrors.ERROR_DEVICE_NOT_BOUND, "bound device not found: $deviceId")
            return
        }
        deviceConnectionCoordinator.queryDeviceConnectionEnabled(device, callback)
    }

    override fun setDeviceConnectionEnabled(
        deviceId: String,
        phoneDeviceId: String,
        enabled: Boolean,
        callback: Callback<Unit>
    ) {
        val device = boundDevices.firstOrNull { it.devId == deviceId }
        if (device == null) {
            callback.onException(QuabezoErrors.ERROR_DEVICE_NOT_BOUND, "bound device not found: $deviceId")
            return
        }
        deviceConnectionCoordinator.setDeviceConnectionEnabled(device, phoneDeviceId, enabled, callback)
    }

    /**
     * Auto-connect and auto-discover are passed straight to their lazily created services; the
     * first call creates the service.
     */
    override fun startAutoConnecting() {
        QuabezoTraceUtils.i(TAG, "[startAutoConnecting] start")
        autoConnectService.start()
    }

    override fun stopAutoConnecting() {
        autoConnectService.stop("stop_auto_connect")
    }

    /**
     * The overload without ignoreBoundDevices passes false.
     */
    override fun startAutoDiscover(callback: DiscoverCallback, ignoreBoundDevices: Boolean) {
        QuabezoTraceUtils.i(TAG, "[startAutoDiscover] ignoreBoundDevices=$ignoreBoundDevices")
        autoDiscoverService.start(ignoreBoundDevices, callback)
    }

    override fun startAutoDiscover(callback: DiscoverCallback) {
        startAutoDiscover(callback, false)
    }

    override fun stopAutoDiscover() {
        autoDiscoverService.stop("stop_auto_discover")
    }

    override fun startOta(request: QuabezoOtaRequest, callback: Callback<Unit>) {
        startOtaInternal(request, null, callback, null)
    }

    override fun startOta(
        request: QuabezoOtaRequest,
        confirmation: QuabezoOtaConfirmation,
        callback: Callback<Unit>
    ) {
        startOtaInternal(request, confirmation, callback, null)
    }

    /**
     * Both public startOta overloads land here with no QuabezoOtaCallback; only startLatestOta
     * supplies one. The caller's callback is wrapped and passed to the coordinator's start.
     */
    internal fun startOtaInternal(
        request: QuabezoOtaRequest,
        confirmation: QuabezoOtaConfirmation?,
        callback: Callback<Unit>,
        otaCallback: QuabezoOtaCallback?
    ) {
        otaCoordinator.start(request, object : Callback<Unit> {
            override fun onSuccess(result: Unit) {
                callback.onSuccess(result)
            }

            override fun onException(code: String, msg: String) {
                callback.onException(code, msg)
            }
        }, confirmation, otaCallback)
    }

    /**
     * Looks up the device in the bound list, reads the current firmware from a fresh status query,
     * asks the server for the latest version, then starts OTA to that version. Every failure goes
     * to callback.onFailed, and an unknown current or latest version fails with 2004.
     */
    override fun startLatestOta(
        session: QuabezoSession,
        deviceId: String,
        forceUpgrade: Boolean,
        transferType: String,
        callback: QuabezoOtaCallback
    ) {
        val device = getBoundDevicesSync().firstOrNull { it.devId == deviceId }
        if (device == null) {
            callback.onFailed(QuabezoErrors.ERROR_DEVICE_NOT_BOUND, "device is not bound to current account")
            return
        }
        session.queryDeviceStatus(object : Callback<QuabezoDeviceStatus> {
            override fun onSuccess(result: QuabezoDeviceStatus) {
                // How the version is read from the status depends on the session's device type.
                val currentVersion = session.deviceType.firmwareVersion(result)
                if (currentVersion.isNullOrBlank()) {
                    callback.onFailed(QuabezoErrors.ERROR_OTA_VERSION_UNKNOWN, "current firmware version is unknown")
                    return
                }
                server.queryLatestFirmwareVersion(device, currentVersion, object : Callback<String?> {
                    override fun onSuccess(result: String?) {
                        if (result.isNullOrBlank()) {
                            callback.onFailed(QuabezoErrors.ERROR_OTA_VERSION_UNKNOWN, "latest firmware version is unknown")
                            return
                        }
                        // Start results go to a no-op callback; the caller follows the upgrade
                        // through the QuabezoOtaCallback passed as the last argument.
                        startOtaInternal(
                            QuabezoOtaRequest(
                                deviceId = deviceId,
                                version = result,
                                forceUpgrade = forceUpgrade,
                                batteryCondition = 30,
                                requestedType = transferType
                            ),
                            null,
                            unitCallback(),
                            callback
                        )
                    }

                    override fun onException(code: String, msg: String) {
                        callback.onFailed(code, msg)
                    }
                })
            }

            override fun onException(code: String, msg: String) {
                callback.onFailed(code, msg)
            }
        })
    }

    /**
     * A callback that ignores both outcomes, for fire-and-forget calls such as stopping OTA on an
     * account switch.
     */
    private fun unitCallback(): Callback<Unit> = object : Callback<Unit> {
        override fun onSuccess(result: Unit) = Unit

        override fun onException(code: String, msg: String) = Unit
    }

    override fun getProductConfig(devServId: Int, callback: Callback<QuabezoProductConfig>) {
        server.getProductConfig(devServId, callback)
    }

    /**
     * Unlike startLatestOta, this overload uses the session's cached status and does no new query.
     * With no cached status the version is null and the call fails with 2004.
     */
    override fun queryFirmwareUpgradeAvailable(session: QuabezoSession, callback: Callback<Boolean>) {
        val device = getBoundDevicesSync().firstOrNull { it.devId == session.deviceId }
        if (device == null) {
            callback.onException(QuabezoErrors.ERROR_DEVICE_NOT_BOUND, "device is not bound to current account")
            return
        }
        // deviceStatus() is the status the session already holds; it is null when none is held.
        val status = session.deviceStatus()
        val currentVersion = status?.let { session.deviceType.firmwareVersion(it) }
        if (currentVersion.isNullOrBlank()) {
            callback.onException(
                QuabezoErrors.ERROR_OTA_VERSION_UNKNOWN,
                "current firmware version is unknown"
            )
            return
        }
        queryFirmwareUpgradeAvailable(device, currentVersion, callback)
    }

    override fun queryFirmwareUpgradeAvailable(device: BoundDevice, currentVersion: String, callback: Callback<Boolean>) {
        server.queryFirmwareUpgradeAvailable(device, currentVersion, callback)
    }

    override fun queryLatestFirmwareVersion(device: BoundDevice, currentVersion: String, callback: Callback<String?>) {
        server.queryLatestFirmwareVersion(device, currentVersion, callback)
    }

    override fun stopOta(callback: Callback<Unit>) {
        otaCoordinator.stop(callback)
    }

    override fun otaSnapshot(): QuabezoOtaSnapshot {
        return otaCoordinator.snapshot()
    }

    override fun isOtaReconnectPending(deviceId: String): Boolean {
        return otaCoordinator.isReconnectPending(deviceId)
    }

    override fun addOtaObserver(observer: QuabezoOtaObserver) {
        otaCoordinator.addObserver(observer)
    }

    override fun removeOtaObserver(observer: QuabezoOtaObserver) {
        otaCoordinator.removeObserver(observer)
    }

    override fun addOtaStateListener(listener: QuabezoOtaStateListener) {
        otaCoordinator.addListener(listener)
    }

    override fun removeOtaStateListener(listener: QuabezoOtaStateListener) {
        otaCoordinator.removeListener(listener)
    }

    override fun configureOfflineMinutes(service: OfflineMinutesService?) {
    }

    /**
     * Passes the upload service to the file service and records under the lock whether one is set.
     * Removing it also clears the in-progress recovery flag; setting one may start recovery at
     * once.
     */
    override fun configureMinutesUpload(service: MinutesUploadService?) {
        fileService.configureMinutesUpload(service)
        synchronized(stateLock) {
            minutesUploadConfigured = service != null
            if (service == null) pendingFilesRecovering = false
        }
        if (service != null) triggerPendingRecovery("uploadConfigured")
    }

    /**
     * Switches the app to the trimmed account id. The same id returns early, so repeated calls
     * cost nothing. A real switch clears cached settings and encryption secrets, cancels takeover
     * work and disconnects the active session before deviceManageService moves to the new account.
     */
    @Synchronized
    override fun activateAccount(accountId: String) {
        val normalized = accountId.trim()
        // Comparison uses the trimmed value, so " a " and "a" count as the same account.
        if (currentAccountId == normalized) return
        val previousAccountId = currentAccountId
        currentAccountId = normalized
        synchronized(stateLock) {
            pendingFilesRecovering = false
        }
        settingService.clear()
        fileEncryptionSecretResolver.clear()
        takeOverService.cancelAll()
        // OTA, takeover completion and auto-connect are torn down only when leaving a real
        // account; the first activation after start-up skips this.
        if (!previousAccountId.isNullOrEmpty()) {
            otaCoordinator.stop(unitCallback())
            takeOverService.cancelCompletion(
                "quabezo_account_changed",
                "account changed during device connection takeover"
            )
            stopAutoConnecting()
        }
        // The session belongs to the old account, so it is dropped before the new account's bound
        // devices load.
        activeSession?.disconnect()
        deviceManageService.activateAccount(normalized)
        // An empty id clears the account without starting recovery or a bound-list refresh.
        if (normalized.isEmpty()) return
        triggerPendingRecovery("accountActivated")
        // The result is ignored; the query runs only so the file service's last-sync ids are
        // reconciled and bound-device observers get the new account's list.
        queryBoundDevicesAndReconcile("activateAccount", object : Callback<List<BoundDevice>> {
            override fun onSuccess(result: List<BoundDevice>) = Unit

            override fun onException(code: String, msg: String) = Unit
        })
    }

    override fun queryBoundDeviceList(callback: Callback<List<BoundDevice>>) {
        queryBoundDevicesAndReconcile("queryBoundDeviceList", callback)
    }

    /**
     * A copy already held on the phone is exported first, by resolved device id. Otherwise a
     * protocol-connected active session for that device prepares the file. With neither, the call
     * fails with 1012.
     */
    override fun exportFileFromDevice(deviceId: String, fid: Long, callback: Callback<String>) {
        val resolvedDeviceId = resolveBoundDeviceId(deviceId)
        // exportLocalFile returns true when it has taken the request and will answer the callback
        // itself.
        if (fileService.exportLocalFile(resolvedDeviceId, fid, callback)) return
        val session = activeSession
        if (session != null && session.deviceId == resolvedDeviceId && session.protocolConnected) {
            session.prepareFileForExport(fid, callback)
            return
        }
        callback.onException(QuabezoErrors.ERROR_DEVICE_NOT_CONNECTED, "device is not connected")
    }

    override fun exportFileSizes(
        deviceId: String,
        fid: Long,
        includeMp3: Boolean,
        includeWav: Boolean
    ): QuabezoFileExportSizes {
        return fileService.exportFileSizes(resolveBoundDeviceId(deviceId), fid, includeMp3, includeWav)
    }

    override fun deleteLocalFile(deviceId: String, fid: Long): Boolean {
        return fileService.deleteLocalFile(resolveBoundDeviceId(deviceId), fid)
    }

    override fun localFileByTaskUuid(taskUuid: String): QuabezoLocalMinutesFile? {
        return fileService.localFileByTaskUuid(taskUuid)
    }

    override fun createFileGroup(
        groupName: String,
        parentGroupId: Long,
        deviceId: Long?,
        keywords: List<String>,
        syncKnowledgeConfig: QuabezoKnowledgeSyncConfig?,
        callback: Callback<QuabezoCloudMinutesFileGroup>
    ) {
        fileService.createFileGroup(
            groupName,
            parentGroupId,
            deviceId,
            keywords,
            syncKnowledgeConfig,
            callback
        )
    }

    override fun updateFileGroup(
        deviceId: String,
        groupId: Long,
        groupName: String,
        parentGroupId: Long,
        keywords: List<String>,
        syncKnowledgeConfig: QuabezoKnowledgeSyncConfig?,
        callback: Callback<Unit>
    ) {
        fileService.updateFileGroup(
            deviceId,
            groupId,
            groupName,
            parentGroupId,
            keywords,
            syncKnowledgeConfig,
            callback
        )
    }

    override fun deleteFileGroups(
        deviceId: String,
        groupIds: List<Long>,
        callback: Callback<List<QuabezoCloudMinutesFileGroup>>
    ) {
        fileService.deleteFileGroups(deviceId, groupIds, callback)
    }

    override fun operateCloudFiles(
        operation: QuabezoFileOperation,
        targets: List<QuabezoCloudMinutesFileTarget>,
        groupId: Long,
        callback: Callback<List<QuabezoFileIdentity>>
    ) {
        // Most file calls below convert each target's device id with resolveBoundDeviceId first,
        // so serials and device ids can be mixed freely. Calls that pass ids straight through rely
        // on the file service to handle them.
        fileService.operateCloudFiles(operation, targets.map { it.copy(deviceId = resolveBoundDeviceId(it.deviceId)) }, groupId, callback)
    }

    override fun unboundCloudFiles(
        cursor: Long?,
        pageSize: Int,
        excludeMinutes: Boolean,
        accountType: Int?,
        accountId: String?,
        callback: Callback<QuabezoCloudMinutesFilePage>
    ) {
        fileService.unboundCloudFiles(cursor, pageSize, excludeMinutes, accountType, accountId, callback)
    }

    override fun fileGroups(
        deviceId: Long?,
        callback: Callback<QuabezoCloudMinutesFileGroupList>
    ) {
        fileService.fileGroups(deviceId, callback)
    }

    override fun cloudFiles(deviceId: String, callback: Callback<List<QuabezoCloudMinutesFile>>) {
        fileService.cloudFiles(resolveBoundDeviceId(deviceId), callback)
    }

    override fun downloadCloudFile(
        fileId: String,
        format: String,
        accountType: Int?,
        accountId: String?,
        callback: Callback<String>
    ) {
        fileService.downloadCloudFile(fileId, format, accountType, accountId, callback)
    }

    override fun exportCloudFile(request: QuabezoCloudExportRequest, type: String, listener: QuabezoFileExportListener) {
        fileService.exportCloudFile(request.copy(deviceId = resolveBoundDeviceId(request.deviceId)), type, listener)
    }

    override fun queryCloudExportFileSizes(
        request: QuabezoCloudExportRequest,
        callback: Callback<QuabezoFileExportSizes>
    ) {
        fileService.queryCloudExportFileSizes(request, callback)
    }

    override fun cloudExportFileSizes(
        fileSize: Long,
        durationMs: Long,
        includeMp3: Boolean,
        includeWav: Boolean
    ): QuabezoFileExportSizes {
        return fileService.cloudExportFileSizes(fileSize, durationMs, includeMp3, includeWav)
    }

    override fun queryGenerateMinutesConfig(
        deviceId: String,
        fid: Long,
        callback: Callback<QuabezoGenerateMinutesConfig>
    ) {
        fileService.queryGenerateMinutesConfig(resolveBoundDeviceId(deviceId), fid, callback)
    }

    override fun generateMinutesTasks(): List<QuabezoGenerateMinutesTaskSnapshot> {
        return fileService.generateMinutesTasks()
    }

    override fun queryFileListRemote(files: List<QuabezoFileIdentity>, callback: Callback<Unit>) {
        fileService.queryFileListRemote(files.map { it.copy(deviceId = resolveBoundDeviceId(it.deviceId)) }, callback)
    }

    override fun fileInfo(deviceId: String, fid: Long): QuabezoManagedMinutesFile? {
        return fileService.fileInfo(resolveBoundDeviceId(deviceId), fid)
    }

    override fun fileInfoByMinutesId(minutesId: String): QuabezoManagedMinutesFile? {
        return fileService.fileInfoByMinutesId(minutesId)
    }

    /**
     * A blank device id stays blank, which the file service gets as an empty string; only a
     * non-blank id is converted.
     */
    override fun filePage(query: QuabezoFileQuery): QuabezoFilePage {
        val deviceId = query.deviceId.takeIf { it.isNotBlank() }?.let { resolveBoundDeviceId(it) }
        return fileService.filePage(query.copy(deviceId = deviceId.orEmpty()))
    }

    override fun queryPathByMinutesId(minutesId: String): QuabezoMinutesAudioPath? {
        return fileService.queryPathByMinutesId(minutesId)
    }

    override fun observeFiles(observer: QuabezoFileObserver) {
        fileService.observeFiles(observer)
    }

    override fun observeFile(deviceId: String, fid: Long, observer: QuabezoFileObserver) {
        fileService.observeFile(resolveBoundDeviceId(deviceId), fid, observer)
    }

    override fun removeFileObserver(observer: QuabezoFileObserver) {
        fileService.removeFileObserver(observer)
    }

    override fun addGenerateMinutesTaskStateListener(listener: QuabezoGenerateMinutesTaskStateListener) {
        fileService.addGenerateMinutesTaskStateListener(listener)
    }

    override fun removeGenerateMinutesTaskStateListener(listener: QuabezoGenerateMinutesTaskStateListener) {
        fileService.removeGenerateMinutesTaskStateListener(listener)
    }

    override fun addCloudFileObserver(observer: CloudFileObserver) {
        fileService.addCloudFileObserver(observer)
    }

    override fun removeCloudFileObserver(observer: CloudFileObserver) {
        fileService.removeCloudFileObserver(observer)
    }
    override fun exportFile(
        deviceId: String,
        fid: Long,
        type: String,
        listener: QuabezoFileExportListener
    ) {
        fileService.exportFile(resolveBoundDeviceId(deviceId), fid, type, listener)
    }

    override fun queryCloudFileInfo(
        deviceId: String,
        fid: Long,
        cloudFileId: String,
        accountType: Int,
        accountId: String,
        callback: Callback<QuabezoManagedMinutesFile>
    ) {
        fileService.queryCloudFileInfo(
            resolveBoundDeviceId(deviceId),
            fid,
            cloudFileId,
            accountType,
            accountId,
            callback
        )
    }

    override fun queryFileInfo(deviceId: String, fid: Long, callback: Callback<QuabezoManagedMinutesFile>) {
        fileService.queryFileInfo(resolveBoundDeviceId(deviceId), fid, callback)
    }

    override fun queryFileInfoWithCloudFallback(
        deviceId: String,
        fid: Long,
        cloudFileId: String,
        accountType: Int,
        accountId: String,
        callback: Callback<QuabezoManagedMinutesFile>
    ) {
        fileService.queryFileInfoWithCloudFallback(
            resolveBoundDeviceId(deviceId),
            fid,
            cloudFileId,
            accountType,
            accountId,
            callback
        )
    }

    override fun localFiles(deviceId: String): List<QuabezoLocalMinutesFile> {
        return fileService.localFiles(resolveBoundDeviceId(deviceId))
    }

    override fun queryLocalFiles(deviceId: String?, callback: Callback<List<QuabezoLocalMinutesFile>>) {
        fileService.queryLocalFiles(deviceId, callback)
    }

    /**
     * Sync status is worked out in priority order. An active sync task for this fid and partition
     * on the matching active session means SYNCING. A local copy marked synced means SYNCED, even
     * when the session task failed. A failed task without such a copy means SYNC_FAILED, and
     * anything else NOT_SYNCED.
     */
    override fun getFileSyncStatus(
        deviceId: String,
        fid: Long,
        partition: QuabezoFilePartition
    ): QuabezoDeviceFileSyncStatus {
        val resolvedDeviceId = resolveBoundDeviceId(deviceId)
        val snapshot = activeSession()
            ?.takeIf { it.deviceId == resolvedDeviceId }
            ?.fileSyncState()
            ?.tasks
            ?.firstOrNull { it.fid == fid && it.partition == partition }
        // The task snapshot is only read when the active session is for the resolved device;
        // otherwise it is null.
        if (snapshot?.state == QuabezoFileSyncTaskState.SYNCING) {
            return QuabezoDeviceFileSyncStatus.SYNCING
        }
        // The local-file check matches on fid only and ignores the partition.
        if (localFiles(resolvedDeviceId).any { it.fid == fid && it.hasSynced }) {
            return QuabezoDeviceFileSyncStatus.SYNCED
        }
        return when (snapshot?.state) {
            QuabezoFileSyncTaskState.FAILED -> QuabezoDeviceFileSyncStatus.SYNC_FAILED
            else -> QuabezoDeviceFileSyncStatus.NOT_SYNCED
        }
    }

    override fun addFileSubmissionListener(listener: QuabezoFileSubmissionListener) {
        fileService.addFileSubmissionListener(listener)
    }

    override fun removeFileSubmissionListener(listener: QuabezoFileSubmissionListener) {
        fileService.removeFileSubmissionListener(listener)
    }

    override fun addFileUploadObserver(observer: FileUploadObserver) {
        fileService.addFileUploadObserver(observer)
    }

    override fun removeFileUploadObserver(observer: FileUploadObserver) {
        fileService.removeFileUploadObserver(observer)
    }

    override fun getFileUploadState(file: QuabezoFileIdentity): FileUploadState? {
        return fileService.getFileUploadState(file.copy(deviceId = resolveBoundDeviceId(file.deviceId)))
    }

    override fun fileUploadTasks(): List<QuabezoFileUploadTaskSnapshot> {
        return fileService.fileUploadTasks()
    }

    /**
     * Asks the settings service whether cloud storage is enabled for the device and passes the
     * answer to generateMinutes. If the setting cannot be read, generation still goes ahead with
     * cloud storage off.
     */
    override fun generateMinutes(
        request: QuabezoGenerateMinutesRequest,
        callback: Callback<QuabezoGenerateMinutesResult>
    ) {
        val resolvedRequest = request.copy(deviceId = resolveBoundDeviceId(request.deviceId))
        settingService.queryCloudStorageEnabled(resolvedRequest.deviceId, object : Callback<Boolean> {
            override fun onSuccess(result: Boolean) {
                fileService.generateMinutes(resolvedRequest, result, false, callback)
            }

            override fun onException(code: String, msg: String) {
                QuabezoTraceUtils.i(
                    TAG,
                    "[generateMinutes] settings failed, use temporary storage deviceId=${resolvedRequest.deviceId} " +
                        "fid=${resolvedRequest.fid} code=$code msg=$msg"
                )
                fileService.generateMinutes(resolvedRequest, false, false, callback)
            }
        })
    }

    override fun isGenerating(file: QuabezoFileIdentity): Boolean {
        return fileService.isGenerating(file.copy(deviceId = resolveBoundDeviceId(file.deviceId)))
    }

    override fun isGenerationFailed(file: QuabezoFileIdentity): Boolean {
        return fileService.isGenerationFailed(file.copy(deviceId = resolveBoundDeviceId(file.deviceId)))
    }

    /**
     * The file service gets ids converted by resolveBoundDeviceId, but onMergeStart is forwarded
     * with the caller's original list, so listeners see the ids they passed in.
     */
    override fun mergeFiles(files: List<QuabezoFileIdentity>, listener: QuabezoFileMergeListener) {
        fileService.mergeFiles(files.map { it.copy(deviceId = resolveBoundDeviceId(it.deviceId)) }, MergeFilesListener(listener, files, this))
    }

    override fun cancelMergeFiles(): Boolean {
        return fileService.cancelMergeFiles()
    }

    override fun operateFiles(
        operation: QuabezoFileOperation,
        files: List<QuabezoFileIdentity>,
        groupId: Long,
        callback: Callback<List<QuabezoFileIdentity>>
    ) {
        fileService.operateFiles(operation, files.map { it.copy(deviceId = resolveBoundDeviceId(it.deviceId)) }, groupId, callback)
    }

    override fun uploadFile(
        request: QuabezoUploadRequest,
        callback: Callback<QuabezoManagedMinutesFile>
    ) {
        fileService.uploadFile(request.copy(deviceId = resolveBoundDeviceId(request.deviceId)), callback)
    }

    override fun getFileTranscriptionSubmitStatus(file: QuabezoFileIdentity): QuabezoFileTranscriptionSubmitStatus {
        return fileService.getFileTranscriptionSubmitStatus(file.copy(deviceId = resolveBoundDeviceId(file.deviceId)))
    }

    override fun getCloudFileTranscriptionState(file: QuabezoFileIdentity): CloudFileTranscriptionState {
        return fileService.getCloudFileTranscriptionState(file.copy(deviceId = resolveBoundDeviceId(file.deviceId)))
    }

    override fun renameFile(
        deviceId: String,
        fid: Long,
        fileName: String,
        callback: Callback<QuabezoManagedMinutesFile>
    ) {
        fileService.renameFile(resolveBoundDeviceId(deviceId), fid, fileName, callback)
    }

    override fun extractClipWaveform(
        source: QuabezoClipSource,
        callback: Callback<QuabezoClipWaveform>
    ) {
        fileService.extractClipWaveform(source, callback)
    }

    override fun prepareClipSource(request: QuabezoClipRequest, callback: Callback<QuabezoClipSource>) {
        fileService.prepareClipSource(request.copy(deviceId = resolveBoundDeviceId(request.deviceId)), callback)
    }

    override fun clipAudio(
        source: QuabezoClipSource,
        startTimeMs: Long,
        endTimeMs: Long,
        smart: Boolean,
        listener: QuabezoClipListener
    ) {
        fileService.clipAudio(source, startTimeMs, endTimeMs, smart, listener)
    }

    override fun cancelSmartClip(): Boolean {
        return fileService.cancelSmartClip()
    }

    override fun saveClippedFile(
        source: QuabezoClipSource,
        result: QuabezoClipResult,
        callback: Callback<QuabezoManagedMinutesFile>
    ) {
        // After a clip is saved, the caller hears first; then the new file is handed to
        // autoMinutesService as a ready local file, as session-produced files are in track.
        fileService.saveClippedFile(
            source,
            result,
            object : Callback<QuabezoManagedMinutesFile> {
                override fun onSuccess(result: QuabezoManagedMinutesFile) {
                    callback.onSuccess(result)
                    autoMinutesService.onLocalFileReady(QuabezoFileIdentity(result.deviceId, result.fid))
                }

                override fun onException(code: String, msg: String) {
                    callback.onException(code, msg)
                }
            }
        )
    }

    override fun isFileExportable(deviceId: String, fid: Long): Boolean {
        return fileService.isFileExportable(resolveBoundDeviceId(deviceId), fid)
    }

    override fun cancelExportFile(): Boolean {
        return fileService.cancelExportFile()
    }

    override fun cancelSync(
        file: QuabezoFileIdentity,
        excludeFromAutoSync: Boolean,
        callback: Callback<Unit>
    ) {
        fileService.cancelSync(file, excludeFromAutoSync, callback)
    }

    override fun deleteLocalAudioFile(file: QuabezoFileIdentity, callback: Callback<Unit>) {
        fileService.deleteLocalAudioFile(file, callback)
    }

    override fun deleteLocalAudioFiles(files: List<QuabezoFileIdentity>): List<QuabezoFileIdentity> {
        return fileService.deleteLocalAudioFiles(files.map { it.copy(deviceId = resolveBoundDeviceId(it.deviceId)) })
    }

    override fun exportLocalFile(
        file: QuabezoFileIdentity,
        callback: Callback<String>
    ) {
        fileService.exportLocalFile(file, callback)
    }

    /**
     * Resolves the secret for the converted device id and account, then reports only success or
     * failure; the secret string is not passed to the caller.
     */
    override fun resolveFileEncryptionSecret(
        deviceId: String,
        accountType: Int,
        accountId: String,
        callback: Callback<Unit>
    ) {
        fileEncryptionSecretResolver.resolve(
            QuabezoFileEncryptionIdentity(resolveBoundDeviceId(deviceId), accountType, accountId),
            object : Callback<String> {
                override fun onSuccess(result: String) {
                    callback.onSuccess(Unit)
                }

                override fun onException(code: String, msg: String) {
                    callback.onException(code, msg)
                }
            }
        )
    }

    /**
     * Stops discovery and detaches from the BLE scanner, LiteRPC, setting pushes and unbind
     * events, and clears scan and bind observers. Other listener lists, the active session and the
     * services registered in init are left as they are.
     */
    override fun release() {
        QuabezoTraceUtils.i(TAG, "[release] QuabezoImpl releasing listeners")
        stopScan()
        BleScanner.removeObserver(bleScanObserver)
        scanObservers.clear()
        bindObservers.clear()
        liteSubscription?.unsubscribe()
        liteSubscription = null
        QuabezoEventPushDispatcher.removeSettingEventListener(settingPushHandler)
        DeviceUnbindCoordinator.removeListener(deviceUnboundHandler)
        QuabezoTraceUtils.i(TAG, "[release] QuabezoImpl released")
    }

    @Synchronized
    override fun startScan(request: ScanRequest, callback: Callback<List<QuabezoDevice>>?) {
        stopScan()
        scanRequest = request
        IotManager.startBleScan(discoverySessionId, request.timeoutMs, object : Callback<List<BleDevice>> {
            override fun onSuccess(result: List<BleDevice>) {
                // The final callback filters with the request passed to this call, not the shared
                // field a later startScan may replace.
                callback?.onSuccess(filterScannedDevices(result, request))
            }

            override fun onException(code: String, msg: String) {
                callback?.onException(code, msg)
            }
        })
    }

    @Synchronized
    override fun stopScan() {
        IotManager.stopBleScan(discoverySessionId, "stop_discovery")
    }

    /**
     * Reloads the bound list from the server before unbinding, so the target is checked against
     * current server state; a reload failure is passed to the caller.
     */
    override fun unbind(deviceId: String, callback: Callback<Unit>) {
        QuabezoTraceUtils.i(TAG, "[unbind] start deviceId=$deviceId")
        queryBoundDevicesAndReconcile("unbind start", object : Callback<List<BoundDevice>> {
            override fun onSuccess(result: List<BoundDevice>) {
                unbindWithBoundDevices(deviceId, result, callback)
            }

            override fun onException(code: String, msg: String) {
                callback.onException(code, msg)
            }
        })
    }

    /**
     * Unbinds over the active session when it is protocol-connected to this device; otherwise a
     * temporary, untracked session carries out the unbind. Either way unbind listeners get
     * onDeviceUnbinding first and onDeviceUnbound on success, and a success refreshes the bound
     * list before the caller is told.
     */
    private fun unbindWithBoundDevices(deviceId: String, devices: List<BoundDevice>, callback: Callback<Unit>) {
        val device = devices.firstOrNull { it.devId == deviceId }
        if (device == null || device.sn.isBlank()) {
            callback.onException(QuabezoErrors.ERROR_DEVICE_NOT_BOUND, "device is not bound to current account")
            return
        }
        val sn = device.sn
        // Listeners are told before any link work starts, so they can prepare while the unbind is
        // still running.
        for (listener in unbindListeners) {
            listener.onDeviceUnbinding(sn)
        }
        val currentSession = activeSession
        val isSameDevice = currentSession?.deviceId == deviceId
        if (currentSession != null && isSameDevice && currentSession.protocolConnected) {
            currentSession.unbind(object : Callback<Unit> {
                override fun onSuccess(result: Unit) {
                    // activeSession is cleared before disconnect, so the session's close handler
                    // in track finds it no longer active and does not send a second null
                    // notification. The check also leaves a session that has meanwhile replaced
                    // this one untouched.
                    if (activeSession === currentSession) {
                        activeSession = null
                        currentSession.disconnect()
                        notifyActiveSessionChanged(null)
                    }
                    QuabezoTraceUtils.i(TAG, "[unbind] success deviceId=$deviceId")
                    for (listener in unbindListeners) {
                        listener.onDeviceUnbound(sn)
                    }
                    refreshBoundDevicesAfterUnbind(callback)
                }

                override fun onException(code: String, msg: String) {
                    QuabezoTraceUtils.i(TAG, "[unbind] fail deviceId=$deviceId code=$code msg=$msg")
                    callback.onException(code, msg)
                }
            })
            return
        }

        // A protocol-connected session for another device is kept; any other current session is
        // disconnected so the temporary session can take the link.
        if (currentSession != null && (!currentSession.protocolConnected || isSameDevice)) {
            currentSession.disconnect()
        }
        // This session is never tracked, so it never becomes active and its events do not reach
        // listeners. It connects by serial with no MAC, using BLE options from the bound device
        // type.
        val session = QuabezoSessionImpl(
            sn,
            device.devId,
            IotManager.obtain(
                sn,
                null,
                device.type.supportsBleWhenBonded,
                device.type.refreshGattCache,
                device.type.bleSendBytesPerSecond
            ),
            server,
            deviceManageService,
            fileService,
            settingService,
            ::refreshDevicePropertiesAfterProtocolConnected
        )
        // Without track, this is the only close hook, and it releases the IoT connection obtained
        // for the serial.
        session.onClosed = { closedSession -> IotManager.release(closedSession.sn) }
        session.unbind(object : Callback<Unit> {
            override fun onSuccess(result: Unit) {
                session.disconnect()
                QuabezoTraceUtils.i(TAG, "[unbind] success deviceId=$deviceId")
                for (listener in unbindListeners) {
                    listener.onDeviceUnbound(sn)
                }
                refreshBoundDevicesAfterUnbind(callback)
            }

            override fun onException(code: String, msg: String) {
                session.disconnect()
                QuabezoTraceUtils.i(TAG, "[unbind] fail deviceId=$deviceId code=$code msg=$msg")
                callback.onException(code, msg)
            }
        })
    }

    /**
     * The caller's unbind succeeds only after the bound list is refreshed; a refresh failure is
     * reported as a failure even though the device was unbound.
     */
    private fun refreshBoundDevicesAfterUnbind(callback: Callback<Unit>) {
        queryBoundDevicesAndReconcile("unbind success", object : Callback<List<BoundDevice>> {
            override fun onSuccess(result: List<BoundDevice>) {
                callback.onSuccess(Unit)
            }

            override fun onException(code: String, msg: String) {
                callback.onException(code, msg)
            }
        })
    }

    /**
     * Each session gets this as its post-handshake hook: once the protocol connects, the bound
     * list and last-sync ids are refreshed, and the outcome goes back to the session.
     */
    internal fun refreshDevicePropertiesAfterProtocolConnected(callback: Callback<Unit>) {
        queryBoundDevicesAndReconcile("protocol connected", object : Callback<List<BoundDevice>> {
            override fun onSuccess(result: List<BoundDevice>) {
                callback.onSuccess(Unit)
            }

            override fun onException(code: String, msg: String) {
                callback.onException(code, msg)
            }
        })
    }

    /**
     * Runs when this phone is disabled for a device: pending takeover checks for it stop, and an
     * active session for it is dropped with disconnectImmediately rather than the normal
     * disconnect.
     */
    internal fun handleCurrentPhoneBlocked(deviceId: String) {
        takeOverService.cancelCheckTakeOver(deviceId)
        val session = activeSession
        if (session != null && QuabezoIds.matches(session.deviceId, deviceId)) {
            QuabezoTraceUtils.i(TAG, "[handleCurrentPhoneBlocked] disconnect deviceId=$deviceId")
            session.disconnectImmediately()
        }
    }

    /**
     * Re-enabling the phone only asks auto-connect to check again; no connection is started
     * directly.
     */
    internal fun handleCurrentPhoneEnabled(deviceId: String) {
        QuabezoTraceUtils.i(TAG, "[handleCurrentPhoneEnabled] resume eligibility deviceId=$deviceId")
        autoConnectService.check()
    }

    /**
     * yield is a Kotlin soft keyword, hence the backticks; the request is passed on unchanged.
     */
    internal fun handleTakeoverRequested(deviceId: String) {
        takeOverService.`yield`(deviceId)
    }

    /**
     * Only Connecting, Connected and Disconnected reach listeners; every other connection state is
     * dropped here.
     */
    private fun notifyConnectionState(listener: QuabezoStateListener, session: QuabezoSession, state: ConnectionState) {
        when (state) {
            ConnectionState.Connecting -> listener.onConnecting(session.sn, session.deviceId, session.deviceType)
            ConnectionState.Connected -> listener.onConnected(session.sn, session.deviceId, session.deviceType)
            ConnectionState.Disconnected -> listener.onDisconnected(session.sn, session.deviceId, session.deviceType)
            else -> Unit
        }
    }

    internal fun notifyDeviceConnectionChanged(connection: QuabezoDeviceConnection) {
        for (listener in deviceConnectionListeners) {
            listener.onDeviceConnectionChanged(connection)
        }
    }

    /**
     * addIfAbsent keeps each observer once, so adding it twice still gives one callback per event.
     * The same holds for every add method below.
     */
    override fun addBindObserver(observer: QuabezoBindObserver) {
        bindObservers.addIfAbsent(observer)
    }

    override fun removeBindObserver(observer: QuabezoBindObserver) {
        bindObservers.remove(observer)
    }

    override fun addScanObserver(observer: QuabezoScanObserver) {
        scanObservers.addIfAbsent(observer)
    }

    override fun removeScanObserver(observer: QuabezoScanObserver) {
        scanObservers.remove(observer)
    }

    override fun addStateListener(listener: QuabezoStateListener) {
        stateListeners.addIfAbsent(listener)
    }

    override fun removeStateListener(listener: QuabezoStateListener) {
        stateListeners.remove(listener)
    }

    override fun addUnbindListener(listener: QuabezoUnbindListener) {
        unbindListeners.addIfAbsent(listener)
    }

    override fun removeUnbindListener(listener: QuabezoUnbindListener) {
        unbindListeners.remove(listener)
    }

    override fun addDeviceConnectionListener(listener: QuabezoDeviceConnectionListener) {
        deviceConnectionListeners.addIfAbsent(listener)
    }

    override fun removeDeviceConnectionListener(listener: QuabezoDeviceConnectionListener) {
        deviceConnectionListeners.remove(listener)
    }

    override fun addDeviceSettingListener(listener: QuabezoDeviceSettingListener) {
        deviceSettingListeners.addIfAbsent(listener)
    }

    override fun removeDeviceSettingListener(listener: QuabezoDeviceSettingListener) {
        deviceSettingListeners.remove(listener)
    }

    override fun addConnectionTakeoverPromptListener(listener: QuabezoConnectionTakeoverPromptListener) {
        takeOverService.addPromptListener(listener)
    }

    override fun removeConnectionTakeoverPromptListener(listener: QuabezoConnectionTakeoverPromptListener) {
        takeOverService.removePromptListener(listener)
    }

    override fun ignoreConnectionTakeover(prompt: QuabezoConnectionTakeoverPrompt) {
        takeOverService.ignore(prompt)
    }

    override fun requestConnectionTakeover(
        deviceId: String,
        callback: Callback<Unit>
    ) {
        takeOverService.request(deviceId, callback)
    }

    override fun addAutoConnectTimeoutListener(listener: QuabezoAutoConnectTimeoutListener) {
        autoConnectTimeoutListeners.addIfAbsent(listener)
    }

    override fun removeAutoConnectTimeoutListener(listener: QuabezoAutoConnectTimeoutListener) {
        autoConnectTimeoutListeners.remove(listener)
    }

    override fun addBoundDevicesListener(listener: BoundDevicesListener) {
        deviceManageService.addBoundDeviceObserver(listener)
    }

    override fun removeBoundDevicesListener(listener: BoundDevicesListener) {
        deviceManageService.removeBoundDeviceObserver(listener)
    }

    override fun getBoundDevicesSync(): List<BoundDevice> = deviceManageService.getBoundDevices()

    override fun addSelectedDeviceObserver(observer: SelectedDeviceObserver) {
        deviceManageService.addSelectedDeviceObserver(observer)
    }

    override fun removeSelectedDeviceObserver(observer: SelectedDeviceObserver) {
        deviceManageService.removeSelectedDeviceObserver(observer)
    }

    override fun getPreferredDevice(): BoundDevice? = deviceManageService.getPreferredDevice()

    override fun getLastSelectedDevice(): BoundDevice? = deviceManageService.getLastSelectedDevice()

    override fun addRecordListener(listener: QuabezoRecordListener) {
        recordListeners.addIfAbsent(listener)
    }

    override fun addLocalFileListener(listener: QuabezoLocalFileListener) {
        localFileListeners.addIfAbsent(listener)
    }

    override fun removeRecordListener(listener: QuabezoRecordListener) {
        recordListeners.remove(listener)
    }

    override fun removeLocalFileListener(listener: QuabezoLocalFileListener) {
        localFileListeners.remove(listener)
    }

    /**
     * Only a listener that is new to the list gets the current active and connected sessions at
     * once, so a late subscriber starts in step.
     */
    override fun addSessionListener(listener: QuabezoSessionListener) {
        if (sessionListeners.addIfAbsent(listener)) {
            listener.onActiveSessionChanged(activeSession)
            listener.onConnectedSessionChange(connectedSession())
        }
    }

    override fun removeSessionListener(listener: QuabezoSessionListener) {
        sessionListeners.remove(listener)
    }

    override fun activeSession(): QuabezoSession? = activeSession

    /**
     * Only the active session can be returned; a serial that does not match it gives null even if
     * a matching device is bound.
     */
    override fun sessionOf(sn: String): QuabezoSession? {
        val session = activeSession
        return if (session == null || session.sn != sn) null else session
    }

    /**
     * A session counts as connected once its protocol handshake is done. For 4G sessions the bound
     * record is checked as well.
     */
    override fun connectedSession(): QuabezoSession? {
        val session = activeSession ?: return null
        if (!session.protocolConnected) return null
        if (session.is4G) {
            // 4G 设备仅在云端在线时视为已连接
            return if (findBoundDeviceForSession(session)?.onlineStatus == 1) session else null
        }
        return session
    }

    /**
     * Starts pending-file recovery only when LiteRPC is ready, an upload service is set, an
     * account is active and no recovery is running. Checking and setting the flag under one lock
     * means that when several triggers arrive together, only the first starts recovery; the others
     * return.
     */
    private fun triggerPendingRecovery(trigger: String) {
        val shouldRecover = synchronized(stateLock) {
            val ready = liteRpcReady && minutesUploadConfigured && !currentAccountId.isNullOrBlank() && !pendingFilesRecovering
            if (ready) pendingFilesRecovering = true
            ready
        }
        if (!shouldRecover) return
        QuabezoTraceUtils.i(TAG, "[liteRpcConnection] trigger=$trigger action=recoverPendingFiles")
        autoMinutesService.recoverPendingFiles()
    }

    /**
     * Every bound-list refresh goes through here, so the file service reconciles its last-sync ids
     * against each new list before the optional callback runs. Failures skip reconciliation.
     */
    internal fun queryBoundDevicesAndReconcile(
        trigger: String,
        callback: Callback<List<BoundDevice>>?
    ) {
        deviceManageService.queryBoundDevices(
            trigger,
            object : Callback<List<BoundDevice>> {
                override fun onSuccess(result: List<BoundDevice>) {
                    fileService.reconcileLastSyncFids(result)
                    callback?.onSuccess(result)
                }

                override fun onException(code: String, msg: String) {
                    callback?.onException(code, msg)
                }
            }
        )
    }

    /**
     * Checking activeSession before each listener stops the notice once a listener has made
     * another session active, so later listeners are not given a stale session. The connected
     * session is recomputed afterwards.
     */
    internal fun notifyActiveSessionChanged(session: QuabezoSession?) {
        for (listener in sessionListeners) {
            if (activeSession === session) {
                listener.onActiveSessionChanged(session)
            }
        }
        notifyConnectedSessionChanged()
    }

    /**
     * Compares by identity with the last reported value, so repeated state callbacks send nothing.
     * The per-listener check stops delivery if the connected session changes mid-loop.
     */
    private fun notifyConnectedSessionChanged() {
        val session = connectedSession()
        if (lastConnectedSession === session) return
        lastConnectedSession = session
        for (listener in sessionListeners) {
            if (connectedSession() === session) {
                listener.onConnectedSessionChange(session)
            }
        }
    }

    /**
     * 为新会话挂接关闭、录音、本地文件与连接状态回调，并将其设为活跃会话。
     */
    private fun track(session: QuabezoSessionImpl) {
        // Set by the close handler, so state callbacks that arrive after the session closes are
        // not passed to state listeners.
        var closed = false
        // SessionDisconnectHandler tells the OTA coordinator, releases the session's IoT connection
        // on close, and gives up the active slot only if this session still holds it; a session
        // that was already replaced leaves the current one alone. No disconnect report is sent.
        session.onClosed = { closedSession ->
            closed = true
            SessionDisconnectHandler(this, Ref.BooleanRef()).invoke(closedSession)
        }
        session.addFileSyncEventListener(autoMinutesService)
        session.onRecord = { record ->
            for (listener in recordListeners) {
                listener.onRecord(record)
            }
        }
        session.onLocalFileReady = { file ->
            autoMinutesService.onLocalFileReady(QuabezoFileIdentity(session.deviceId, file.fid))
            for (listener in localFileListeners) {
                listener.onLocalFileReady(session, file)
            }
        }
        // Connection-state changes are recomputed for the connected session even after close, so
        // listeners still learn that it is gone. A connect is handed to the OTA coordinator, and a
        // dropped link closes the session, so auto-connect can pick the device up again.
        session.onState = { state ->
            if (!closed) {
                for (listener in stateListeners) {
                    notifyConnectionState(listener, session, state)
                }
            }
            notifyConnectedSessionChanged()
            if (state == ConnectionState.Connected) otaCoordinator.onDeviceConnected(QuabezoSessionOtaDevice(session))
            if (state == ConnectionState.Disconnected) session.disconnectImmediately()
        }
        // Every callback is attached before the session is made active and listeners are told, so
        // no listener sees an active session that has no handlers.
        activeSession = session
        notifyActiveSessionChanged(session)
    }

    /**
     * Builds, tracks and connects a session for a serial and device id. A device id that carries
     * the bound marker but is missing from the given list is rejected with 1001. Takeover checks
     * are scheduled only for BLE connections to bound devices and are cancelled on discovery,
     * success or failure.
     */
    private fun connectSession(
        sn: String,
        deviceId: String,
        trigger: QuabezoConnectTrigger,
        boundDevices: List<BoundDevice>,
        callback: Callback<QuabezoSession>
    ) {
        val boundDevice = findMatchingBoundDevice(sn, deviceId, boundDevices)
        // QuabezoIds.isBound reads the id's format; with no matching record for this account, the
        // device belongs to someone else.
        if (QuabezoIds.isBound(deviceId) && boundDevice == null) {
            QuabezoTraceUtils.i(TAG, "[connect] reject: bound by others sn=$sn deviceId=$deviceId")
            callback.onException(QuabezoErrors.ERROR_DEVICE_BOUND_BY_OTHER, "device bound by others")
            return
        }
        if (boundDevice != null) {
            // The second argument is true only for MANUAL, so background connects update the
            // selection without marking it manual.
            deviceManageService.setSelectedDevice(boundDevice.devId, trigger == QuabezoConnectTrigger.MANUAL)
        }
        activeSession?.disconnect()
        // 4G devices get no BLE connection; the session talks through the server.
        val connection: IotConnection? = if (boundDevice?.type?.is4G == true) {
            null
        } else {
            // With no bound record, BLE options fall back: bonded BLE off, GATT cache refresh on,
            // send rate taken from the OTHER type.
            IotManager.obtain(
                sn,
                null,
                boundDevice?.type?.supportsBleWhenBonded == true,
                boundDevice?.type?.refreshGattCache != false,
                (boundDevice?.type ?: QuabezoDeviceType.OTHER).bleSendBytesPerSecond
            )
        }
        val session = QuabezoSessionImpl(
            sn,
            deviceId,
            connection,
            server,
            deviceManageService,
            fileService,
            settingService,
            ::refreshDevicePropertiesAfterProtocolConnected
        )
        track(session)
        // A takeover check is scheduled only while the device is still undiscovered;
        // onDeviceDiscovered cancels it once the device shows up.
        if (boundDevice != null && connection != null) {
            takeOverService.scheduleCheckTakeOver(
                boundDevice,
                trigger,
                session
            )
            session.onDeviceDiscovered = {
                takeOverService.cancelCheckTakeOver(boundDevice.devId)
            }
        }
        session.connect(object : Callback<Unit> {
            override fun onSuccess(result: Unit) {
                takeOverService.cancelCheckTakeOver(session.deviceId)
                // If another connect or unbind replaced or closed this session before the
                // connection finished, success is turned into 1005, so the caller never gets a
                // session that is no longer active.
                if (activeSession !== session) {
                    QuabezoTraceUtils.i(
                        TAG,
                        "[connect] ignore success from closed or replaced session sn=$sn deviceId=${session.deviceId}"
                    )
                    callback.onException(
                        QuabezoErrors.ERROR_DEVICE_CONNECTION_CANCELLED,
                        "device connection session was closed or replaced"
                    )
                    return
                }
                QuabezoTraceUtils.i(TAG, "[connect] success sn=$sn deviceId=${session.deviceId}")
                callback.onSuccess(session)
            }

            override fun onException(code: String, msg: String) {
                takeOverService.cancelCheckTakeOver(session.deviceId)
                QuabezoTraceUtils.i(TAG, "[connect] fail sn=$sn code=$code msg=$msg")
                discard(session, sn)
                callback.onException(code, msg)
            }
        })
    }

    /**
     * Ends a failed session: disconnects it and releases the IoT connection held for its serial.
     * The serial is passed in, so callers can use one captured before the session changed.
     */
    internal fun discard(session: QuabezoSessionImpl, sn: String) {
        session.disconnect()
        IotManager.release(sn)
    }
}
