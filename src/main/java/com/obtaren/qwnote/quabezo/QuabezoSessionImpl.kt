/*
 * Runs one device session: it owns a QuabezoProtocol and a set of per-feature services, and routes
 * protocol events, pushed messages and server pushes between them and a shared
 * QuabezoDeviceStatusStore. A session has one of two transports. With a transport connection,
 * commands go to the device directly. With a null connection (is4G), recording commands and status
 * queries are rebuilt as device-task RPCs through sendFourGCommand. Recording status is merged
 * from device replies, server task pushes and local state, with fid matching, watermarks and time
 * windows used to drop stale data. close() tears everything down once, and onClosed is called
 * last.
 */
package com.obtaren.qwnote.quabezo

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.android.dingersdk.nativeInterface.QuabezoAudioTools
import com.obtaren.qwnote.account.AccountService
import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.quabezo.audio.QuabezoAudioStateListener
import com.obtaren.qwnote.quabezo.audio.QuabezoDeviceAudioService
import com.obtaren.qwnote.quabezo.file.QuabezoDeviceFileService
import com.obtaren.qwnote.quabezo.file.QuabezoFileServiceImpl
import com.obtaren.qwnote.quabezo.ota.QuabezoOtaService
import com.obtaren.qwnote.quabezo.ota.QuabezoOtaWifiAccessPoint
import com.obtaren.qwnote.quabezo.ota.FirmwareInfo
import com.obtaren.qwnote.quabezo.ota.OtaListener
import com.obtaren.qwnote.quabezo.record.QuabezoDeviceNoteService
import com.obtaren.qwnote.quabezo.record.QuabezoRecordService
import com.obtaren.qwnote.quabezo.record.RecordStreamListener
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.client.DeviceTaskIService
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.DeviceTaskDTO
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.QueryRecordTaskRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.QueryRecordTaskResultModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.SendDeviceTaskCommandRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.SendDeviceTaskCommandResultModel
import com.obtaren.qwnote.quabezo.sync.Quabezo4GSessions
import com.obtaren.qwnote.quabezo.utils.DeviceUtils
import com.obtaren.qwnote.quabezo.utils.QuabezoCallbacks
import com.obtaren.qwnote.quabezo.utils.QuabezoJson
import com.obtaren.qwnote.quabezo.voiceprint.QuabezoVoicePrintService
import com.obtaren.qwnote.iot.ConnectionState
import com.obtaren.qwnote.iot.IotConnection
import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.iot.connection.ConnectionEnv
import com.obtaren.qwnote.iot.util.QuabezoInnerGrayUtils
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import com.obtaren.qwnote.paas.voiceprint.VoicePrintRecordingResult
import com.obtaren.qwnote.rpc.RpcHelper
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Session for the device identified by sn. A null connection makes it a 4G session, so every path
 * that needs a transport must check is4G. refreshDeviceProperties is called after each protocol
 * connect, and its result never blocks the rest of the initialization.
 */
class QuabezoSessionImpl internal constructor(
    override val sn: String,
    deviceId: String,
    private val connection: IotConnection?,
    internal val server: QuabezoServer,
    private val deviceManageService: QuabezoDeviceManageService,
    internal val fileService: QuabezoFileServiceImpl,
    internal val settingService: QuabezoSettingService,
    private val refreshDeviceProperties: (Callback<Unit>) -> Unit
) : QuabezoSession {

    internal companion object {
        private const val TAG = "QuabezoSession"
        private const val KEY_ACTION = "action"
        private const val KEY_SOURCE = "source"
        private const val SOURCE_DEVICE = "device"
        private const val KEY_FID = "fid"
        private const val KEY_PROCESS = "process"
        private const val KEY_AUDIO_STATUS = "audio_status"
        private const val KEY_BATTERY_PERCENT = "battery_percent"
        private const val KEY_CHARGING = "charging"
        private const val KEY_IS_CHARGING = "is_charging"
        private const val KEY_CHARGE_STATUS = "charge_status"
        private const val KEY_BATTERY_STATUS = "battery_status"
        private const val KEY_DURATION = "duration"
        private const val KEY_INCOGNITO_MODE = "enable_incognito_mode"
        private const val KEY_INCOGNITO_TRANSCRIBE = "enable_incognito_transcribe"
        private const val EVENT_ASR_RESULT = 0
        private const val EVENT_OTA_RESULT = 1
        private const val EVENT_OPUS_CONVERT_RESULT = 2
        /**
         * Minimum gap between two real recording-status recoveries in refreshRecordingStatus. It
         * is measured with elapsedRealtime, so wall-clock changes do not affect it.
         */
        private const val RECORD_RECOVERY_THROTTLE_MS = 3_000L
        /**
         * Number of extra start attempts after the first, so a 4G start is sent at most twice.
         * With the 8 s timeout below, a caller can wait about 16 s in the worst case before a
         * failure is reported.
         */
        private const val RECORD_START_CMD_MAX_RETRY = 1
        /**
         * Time after a 4G start command during which a finish or offline task push is treated as
         * left over from the previous task and ignored.
         */
        private const val RECORD_CMD_SETTLE_WINDOW_MS = 5_000L
        private const val RECORD_START_CMD_TIMEOUT_MS = 8_000L
        private const val ACTION_START = "start"
        private const val ACTION_STOP = "stop"
        private const val BIND_STATUS_BOUND = 1
        private const val BOUND_DEVICES_REFRESH_THROTTLE_MS = 5_000L
        private const val ERROR_4G_INVALID_DEVICE_ID = "quabezo_4g_invalid_device_id"
        private const val ERROR_4G_QUERY_RECORD_TASK = "quabezo_4g_query_record_task_exception"
        private const val ERROR_4G_SEND_COMMAND = "quabezo_4g_send_command_exception"
        private const val ERROR_4G_UNSUPPORTED_COMMAND = "quabezo_4g_unsupported_command"
        /**
         * Server task state that putRecordTaskFields treats as keeping the current record status.
         * applyRemoteRecordTask gates it like a finish state.
         */
        private const val TASK_4G_OFFLINE = 6
        private const val DEVICE_STATUS_IDLE = "idle"
        /**
         * Gray switch key read in putRecordTaskFields. When no gray source is available, or the
         * key is unset, the elapsed-time duration calculation is enabled.
         */
        private const val FIX_FOUR_G_RECORDING_DURATION = "fix_common_bugs_261019"
    }

    /**
     * Set by startAsrStream and cleared by stopAsrStream. Only while it is set are
     * EVENT_ASR_RESULT values forwarded.
     */
    @Volatile
    private var asrListener: QuabezoAsrListener? = null

    /**
     * Highest server updateTime accepted by applyRemoteRecordTask. A 4G start command resets it to
     * 0 so that pushes for the new task are not dropped as older than the previous one.
     */
    @Volatile
    private var remoteTaskWatermark = 0L

    /**
     * Dedup key (state, fid, last_start_time, last_duration) of the last applied remote task. An
     * identical push is skipped even when its updateTime is newer.
     */
    @Volatile
    private var lastRemoteTaskKey: String? = null

    /**
     * Wall-clock time at which a 4G start was sent, or 0. Non-zero opens the settle window in
     * shouldSkipFinishState. It is cleared on stop, on final start failure, when a state 0 task
     * arrives, or when the window expires.
     */
    @Volatile
    internal var recordStartTimeMs = 0L
    /**
     * Non-null only while a recovery in refreshRecordingStatus is in flight. It collects every
     * caller that arrives meanwhile. Guarded by recoveryLock.
     */
    private var pendingRecoveryCallbacks: ArrayList<Callback<QuabezoDeviceStatus>>? = null
    /**
     * elapsedRealtime of the last successful recovery. It stays 0 until the first success, and
     * while it is 0 the throttle is disabled.
     */
    private var lastRecoveryTimeMs = 0L

    /**
     * Set once by close(). Async callbacks check it so that late replies do not touch a torn-down
     * session.
     */
    @Volatile
    internal var closed = false

    /**
     * Wall-clock time of the last bound-device refresh started by queryFourGDeviceStatus when no
     * fid is known. It limits that refresh to once per 5 s.
     */
    @Volatile
    internal var lastBoundDevicesRefreshMs = 0L

    /**
     * Last positive fid seen in a server record task. It is used as a fallback when the status
     * store has no fid, and it is reset to 0 after a finish (state 2) task is applied.
     */
    @Volatile
    internal var lastKnownFid = 0L

    internal var onClosed: ((QuabezoSessionImpl) -> Unit)? = null
    internal var onRecord: ((QuabezoSyncedFile) -> Unit)? = null
    internal var onLocalFileReady: ((QuabezoSyncedFile) -> Unit)? = null
    internal var onState: ((ConnectionState) -> Unit)? = null
    /**
     * The setter also hands the listener to the connection. On a 4G session there is no
     * connection, so it is only stored.
     */
    internal var onDeviceDiscovered: (() -> Unit)? = null
        set(value) {
            field = value
            connection?.setDeviceDiscoveredListener(value)
        }

    /**
     * Derived from cap_schedule in the device info read during bind(). The record service reads it
     * through a lambda, so it sees later changes.
     */
    @Volatile
    private var scheduleSupported = false

    private var initialized = false

    /**
     * Fixed for the lifetime of the session, because the connection is a constructor value.
     */
    internal val is4G: Boolean = connection == null

    /**
     * Resolved lazily, on the first 4G record command or task query.
     */
    private val deviceTaskService: DeviceTaskIService by lazy {
        DeviceTaskServiceProvider()
    }
    /**
     * Posts the start-command timeout on the main looper, and removes it when the command settles
     * first.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Mutable from inside the module. Calls that read deviceId at request time, such as settings
     * queries and 4G targets, follow later changes.
     */
    override var deviceId: String = deviceId
        internal set

    private val deviceStatusStore: QuabezoDeviceStatusStore
    private val requestCounter: AtomicLong
    private val wakeLockCoordinator: QuabezoRecordingWakeLockCoordinator
    private val recordDeviceStatusReporter: QuabezoRecordDeviceStatusReporter
    private val userNameTransfer: QuabezoUserNameTransfer
    internal val protocol: QuabezoProtocol
    internal val deviceFileService: QuabezoDeviceFileService
    private val recordingFileSyncCoordinator: QuabezoRecordingFileSyncCoordinator
    private val melvaDorFileSyncCoordinator: QuabezoMelvaDorFileSyncCoordinator
    private val recordService: QuabezoRecordService
    internal val deviceAudioService: QuabezoDeviceAudioService
    private val voicePrintService: QuabezoVoicePrintService
    private val deviceNoteService: QuabezoDeviceNoteService
    private val otaService: QuabezoOtaService
    private val recordingStatusListener: RecordingStatusListener
    private val processMessageListener: IotMessageListener
    private val deviceStatusMessageListener: IotMessageListener
    /**
     * Assigned at the end of init. It is only used by refreshRecordingStatus and
     * settleRecordRecovery, which can run only after construction.
     */
    private val recoveryLock: Any

    init {
        // Provides the wake lock that the coordinator below acquires and releases.
        val deviceUtils = DeviceUtils(checkNotNull(ConnectionEnv.context()), sn)
        deviceStatusStore = QuabezoDeviceStatusStore()
        requestCounter = AtomicLong()
        wakeLockCoordinator = QuabezoRecordingWakeLockCoordinator(
            deviceUtils::acquireCpuWakeLock,
            deviceUtils::releaseCpuWakeLock
        )
        // Reports device recording state to the server through reportRecordDeviceStatus. Failures
        // there are only logged.
        recordDeviceStatusReporter = QuabezoRecordDeviceStatusReporter { status, durationMs ->
            reportRecordDeviceStatus(status, durationMs)
        }
        userNameTransfer = QuabezoUserNameTransfer(
            deviceTypeProvider = { boundDevice()?.type },
            nicknameProvider = { NicknameProvider() },
            serverShownNameProvider = { boundDevice()?.shownName },
            cache = SharedPreferencesQuabezoUserNameCache(
                ConnectionEnv.context(),
                { AccountService.getInstance().currentAccountId() },
                { deviceId }
            ),
            updateServerShownName = { shownName, callback ->
                // Uses the device id this session was created with
                server.updateShownName(deviceId, shownName, callback)
            }
        )
        // Releases the recording wake lock whenever the protocol drops or fails to connect, before
        // outside listeners are told. A lost link therefore never leaves the wake lock held.
        val stateListener: (ConnectionState) -> Unit = { state ->
            if (state == ConnectionState.Disconnected || state == ConnectionState.ConnectFailed) {
                wakeLockCoordinator.release("protocol_$state")
            }
            onState?.invoke(state)
        }
        // The protocol's callbacks read recordService and the other services at call time. Those
        // fields are assigned further down in this block, so the callbacks depend on construction
        // having finished before the protocol fires them.
        protocol = QuabezoProtocol(
            sn,
            connection,
            { data, length, extra ->
                recordService.onStreamData(data, length, extra)
            },
            { event, value ->
                handleProtocolEvent(event, value)
            },
            {
                onProtocolConnected()
            },
            // 4G devices have no transport connection; their commands go through the server
            if (connection == null) {
                { cmd: Int, body: JSONObject, callback: Callback<JSONObject> ->
                    sendFourGCommand(cmd, body, callback)
                }
            } else {
                null
            }
        )
        // The last lambda lets the file service see whether an OTA is running, so transfers can
        // check it.
        deviceFileService = QuabezoDeviceFileService(
            ConnectionEnv.context(),
            this,
            fileService,
            { boundDevice()?.type },
            { record -> onLocalFileReady?.invoke(record) },
            { otaActive }
        )
        // The first lambda pauses any file sync while recording is active. The second restarts a
        // regular pending sync, which checks only the connection and not device idleness.
        recordingFileSyncCoordinator = QuabezoRecordingFileSyncCoordinator(
            { deviceFileService.interruptForRecording() },
            { reason -> startRegularPendingFileSync(reason) }
        )
        // When voice memos finish, the sync is interrupted again and then restarted only if a
        // fresh status query reports the device idle.
        melvaDorFileSyncCoordinator = QuabezoMelvaDorFileSyncCoordinator(
            { deviceFileService.interruptForRecording() },
            {
                deviceFileService.interruptForRecording()
                startPendingFileSyncIfIdle("voice_memos_finished")
            }
        )
        // For BLE sessions both action predicates are always true. On 4G the first accepts only
        // pause and resume and the second accepts every other action. The final lambda bumps
        // requestCounter before writing the status into the shared store.
        recordService = QuabezoRecordService(
            this,
            deviceFileService,
            { onRecord },
            { scheduleSupported },
            { action -> !is4G || action == "pause" || action == "resume" },
            { action -> !is4G || action != "pause" && action != "resume" },
            { is4G },
            { status ->
                requestCounter.incrementAndGet()
                deviceStatusStore.applyRecordingStatus(status)
            }
        )
        deviceAudioService = QuabezoDeviceAudioService(
            this,
            QueryAudioSourceRef(recordService),
            SetMediaPlaybackRef(recordService)
        )
        voicePrintService = QuabezoVoicePrintService(this)
        deviceNoteService = QuabezoDeviceNoteService(
            this,
            DeviceNoteServiceProvider
        )
        otaService = QuabezoOtaService(this)
        recordingStatusListener = RecordingStatusListener { status ->
            onRecordingStatusChanged(status)
        }
        processMessageListener = IotMessageListener { message ->
            onProcessMessage(message)
        }
        deviceStatusMessageListener = IotMessageListener { message ->
            onDeviceStatusMessage(message)
        }
        // Registered once here. The listeners stay attached for the whole life of the session.
        recordService.addRecordingStatusListener(recordingStatusListener)
        protocol.addStateListener(stateListener)
        protocol.addMessageListener(processMessageListener)
        protocol.addMessageListener(deviceStatusMessageListener)
        recoveryLock = Any()
    }

    /**
     * Looks the device up in the current bound-device list on every call, so the result follows
     * refreshes made by deviceManageService and changes to deviceId.
     */
    private fun boundDevice(): BoundDevice? =
        findMatchingBoundDevice(sn, deviceId, deviceManageService.boundDevices)

    internal fun fourGBoundDevice(): BoundDevice? =
        findMatchingBoundDevice(sn, deviceId, deviceManageService.boundDevices)

    /**
     * Treats an empty secret the same as a missing one, so callers only need to check for null.
     */
    internal fun boundDeviceSecret(): String? = boundDevice()?.deviceSecret?.takeIf { it.isNotEmpty() }

    internal fun corpId() = AccountService.getInstance().currentAccountId().orEmpty()

    /**
     * Does not fetch anything. It only checks that the bound device already has a secret, and
     * fails with code "2" when it does not.
     */
    private fun loadDeviceSecret(callback: Callback<Unit>) {
        if (boundDeviceSecret().isNullOrEmpty()) {
            QuabezoTraceUtils.i(TAG, "[loadDeviceSecret] missing in bound device sn=$sn deviceId=$deviceId")
            callback.onException("2", "deviceSecret is missing in bound device")
        } else {
            callback.onSuccess(Unit)
        }
    }

    /**
     * Reports the device as bound, using the target, device and service ids returned by
     * bindAndActiveDevice rather than the session's own ids.
     */
    internal fun report(result: BindAndActiveResult, callback: Callback<Unit>) {
        server.reportDeviceBindStatus(
            result.bindTargetType,
            result.bindTargetId,
            result.devId,
            result.devServId,
            BIND_STATUS_BOUND,
            object : Callback<Unit> {
                override fun onSuccess(value: Unit) {
                    callback.onSuccess(Unit)
                }

                override fun onException(code: String, msg: String) {
                    callback.onException(code, msg)
                }
            }
        )
    }

    /**
     * Snapshots deviceId so that the failure log names the id that was actually sent, even if the
     * property changes before the reply arrives.
     */
    internal fun reportRecordDeviceStatus(status: QuabezoRecordDeviceStatus, durationMs: Long?) {
        val reportDeviceId = deviceId
        server.updateRecordDeviceStatus(reportDeviceId, status, durationMs, object : Callback<Unit> {
            override fun onSuccess(value: Unit) {}

            override fun onException(code: String, msg: String) {
                QuabezoTraceUtils.i(
                    TAG,
                    "[reportRecordDeviceStatus] failed deviceId=$reportDeviceId status=$status durationMs=$durationMs code=$code msg=$msg"
                )
            }
        })
    }

    private fun resetDevice(callback: Callback<JSONObject>) {
        protocol.resetDevice(callback)
    }

    /**
     * Dispatches events by numeric id. Unknown ids are ignored, and ASR events without a value are
     * dropped.
     */
    private fun handleProtocolEvent(event: Int, value: String?) {
        when (event) {
            EVENT_ASR_RESULT -> {
                if (value != null) {
                    asrListener?.onAsrEvent(value)
                }
            }
            EVENT_OTA_RESULT -> {
                otaService.handleOtaResult(value)
            }
            EVENT_OPUS_CONVERT_RESULT -> {
                // Conversion results go to the first handler that claims them: the Wi-Fi file
                // transfer first, then voice print, and the record service takes the rest.
                if (!deviceFileService.handleWifiConvertResult(value) && !voicePrintService.handleRecordFile(value)) {
                    recordService.handleRecordFile(value)
                }
            }
            // user name transfer result
            3 -> {
                userNameTransfer.handleTransferResult(value)
            }
        }
    }

    /**
     * Refreshes device properties first and then continues the same way on success or failure.
     * Connecting is never blocked by the property refresh.
     */
    private fun onProtocolConnected() {
        QuabezoTraceUtils.i(TAG, "[onProtocolConnected] sn=$sn deviceId=$deviceId")
        refreshDeviceProperties(object : Callback<Unit> {
            override fun onSuccess(value: Unit) {
                continueProtocolConnectedInitialization()
            }

            override fun onException(code: String, msg: String) {
                continueProtocolConnectedInitialization()
            }
        })
    }

    internal fun continueProtocolConnectedInitialization() {
        // The property refresh is asynchronous, so the link may have dropped in the meantime.
        // Initialization is then skipped instead of sending commands over a dead protocol.
        if (!protocolConnected) {
            QuabezoTraceUtils.i(TAG, "[onProtocolConnected] skip initialization because session disconnected sn=$sn deviceId=$deviceId")
            return
        }
        initialized = false
        // Clears the file-sync coordinators so that state from a previous connection cannot pause
        // or resume sync wrongly.
        recordingFileSyncCoordinator.reset()
        melvaDorFileSyncCoordinator.reset()
        // A 4G session registers itself for server pushes and pulls the recording status once. It
        // skips the settings sync, the default switches and the file sync, which all need the
        // device link.
        if (is4G) {
            Quabezo4GSessions.attach(this)
            refreshRecordingStatus(object : Callback<QuabezoDeviceStatus> {
                override fun onSuccess(value: QuabezoDeviceStatus) {}
                override fun onException(code: String, msg: String) {}
            })
            return
        }
        syncDeviceSettingsAfterConnect(
            isProtocolConnected = { protocolConnected },
            queryServerSettings = { callback ->
                queryDeviceSettings(listOf("voice_button_function_mode", KEY_INCOGNITO_MODE), callback)
            },
            applyDeviceSetting = ::setDeviceIncognitoMode,
            applyVoiceKeySetting = ::setVoiceKeyCustomization,
            log = { message ->
                QuabezoTraceUtils.i(TAG, "[syncDeviceSettings] $message sn=$sn")
            }
        )
        deviceAudioService.onConnected()
        sendDefaultSetCommand()
        startPendingFileSyncIfIdle("protocol_connected")
    }

    /**
     * Sends the default gray switch set after every BLE connect. The third flag comes from a
     * different gray toggle for A1_PRO devices than for all other types, including an unknown
     * type.
     */
    private fun sendDefaultSetCommand() {
        val device = findMatchingBoundDevice(sn, deviceId, deviceManageService.boundDevices)
        val defaultSwitchCmdParams = buildDefaultSetCommandParams(
            true,
            true,
            if (device?.type == QuabezoDeviceType.A1_PRO)
                QuabezoInnerGrayUtils.enableA1ProBleConnParamAuto()
            else
                QuabezoInnerGrayUtils.enableA1OptConnectDevice()
        )
        setGraySwitch(defaultSwitchCmdParams, object : Callback<Unit> {
            override fun onSuccess(value: Unit) {
                QuabezoTraceUtils.i(TAG, "[sendDefaultSetCommand] success params=$defaultSwitchCmdParams sn=$sn")
            }

            override fun onException(code: String, msg: String) {
                QuabezoTraceUtils.i(TAG, "[sendDefaultSetCommand] failed params=$defaultSwitchCmdParams sn=$sn code=$code msg=$msg")
            }
        })
    }

    /**
     * Starts the regular file sync only when a fresh status query reports the device idle (the
     * connection's first such sync comes after the offline memo sync). Query failures are ignored,
     * so no sync starts on error.
     */
    private fun startPendingFileSyncIfIdle(reason: String) {
        if (protocolConnected && !is4G) {
            queryDeviceStatus(object : Callback<QuabezoDeviceStatus> {
                override fun onSuccess(value: QuabezoDeviceStatus) {
                    if (value.recordingStatus.audioStatus != DEVICE_STATUS_IDLE) return
                    if (initialized) return startRegularPendingFileSync(reason)
                    initialized = true
                    deviceFileService.syncOfflineAudioMemos(object : Callback<Unit> {
                        override fun onSuccess(value: Unit) = startRegularPendingFileSync(reason)
                        override fun onException(code: String, msg: String) = startRegularPendingFileSync(reason)
                    })
                }

                override fun onException(code: String, msg: String) {}
            })
        }
    }

    private fun startRegularPendingFileSync(reason: String) {
        if (protocolConnected) {
            // Uses a listener with no overrides, so progress of this background sync reaches only
            // the file service's own sync listeners.
            deviceFileService.startSync(listener = object : BatchSyncListener {})
        }
    }

    /**
     * Reads body.cap_schedule from the device info. For example, 2 or higher enables scheduled
     * recording, while 1, a missing key or a missing body leaves it disabled.
     */
    internal fun updateCapabilities(info: JSONObject) {
        val capSchedule = (info.optJSONObject("body") ?: JSONObject()).optInt("cap_schedule", 0)
        scheduleSupported = capSchedule >= 2
        QuabezoTraceUtils.i(TAG, "[updateCapabilities] sn=$sn cap_schedule=$capSchedule schedule=$scheduleSupported")
    }

    /**
     * Rebuilds protocol commands for 4G devices, which have no device link. A record operation
     * becomes a server device-task command and a status sync becomes a record-task query. Any
     * other command fails with ERROR_4G_UNSUPPORTED_COMMAND.
     */
    internal fun sendFourGCommand(cmd: Int, body: JSONObject, callback: Callback<JSONObject>) {
        if (cmd == DtIotQuabezoCmd.AUDIO_RECORD_OPT.cmd) {
            val actionName = body.optString(KEY_ACTION)
            // Matches the body's action string against each task action's server name. A name with
            // no match, including an empty one, is rejected before anything is sent.
            val action = QuabezoDeviceTaskAction.values().firstOrNull { it.toServerAction() == actionName }
            if (action == null) {
                QuabezoTraceUtils.i(TAG, "[sendFourGCommand] unsupported record action sn=$sn action=$actionName")
                callback.onException(ERROR_4G_UNSUPPORTED_COMMAND, "record action=$actionName is not supported on 4G device")
                return
            }
            // The server needs a positive numeric device id. For example, "0", "-3" or "abc" fails
            // right away with ERROR_4G_INVALID_DEVICE_ID.
            val targetDeviceId = deviceId.toLongOrNull()?.takeIf { it > 0L }
            if (targetDeviceId == null) {
                callback.onException(ERROR_4G_INVALID_DEVICE_ID, "deviceId=$deviceId is invalid")
                return
            }
            requestCounter.incrementAndGet()
            when (action) {
                // A start opens the settle window and clears the watermark and dedup key, so the
                // first pushes of the new task cannot be dropped as stale.
                QuabezoDeviceTaskAction.START -> {
                    recordStartTimeMs = System.currentTimeMillis()
                    remoteTaskWatermark = 0L
                    lastRemoteTaskKey = null
                }
                QuabezoDeviceTaskAction.STOP -> recordStartTimeMs = 0L
                else -> {}
            }
            // Every other body field is sent as a task attribute, converted to strings.
            val attributes = QuabezoJson.toStringMap(body) - KEY_ACTION
            // A single request id is built per command and reused for the retry of a start.
            val requestId = RpcHelper.buildRequestId()
            QuabezoTraceUtils.i(TAG, "[sendFourGCommand] record sn=$sn deviceId=$deviceId action=$actionName")
            if (action == QuabezoDeviceTaskAction.START) {
                sendFourGRecordStartCommandWithRetry(action, actionName, targetDeviceId, attributes, requestId, callback, 0)
                return
            }
            sendFourGRecordCommandOnce(action, targetDeviceId, attributes, requestId, callback)
            return
        }
        if (cmd == DtIotQuabezoCmd.SYNC_DEV_STATUS.cmd) {
            queryFourGDeviceStatus(callback)
        } else {
            QuabezoTraceUtils.i(TAG, "[sendFourGCommand] unsupported sn=$sn cmd=$cmd")
            callback.onException(ERROR_4G_UNSUPPORTED_COMMAND, "cmd=$cmd is not supported on 4G device")
        }
    }

    /**
     * Sends one start attempt with an 8 s timeout. The settled flag lets only the first of the
     * timeout, the success and the failure proceed. A reply that arrives after the timeout has
     * fired is ignored, and an early reply removes the pending timeout.
     */
    private fun sendFourGRecordStartCommandWithRetry(
        action: QuabezoDeviceTaskAction,
        actionName: String,
        targetDeviceId: Long,
        attributes: Map<String, String>,
        requestId: String,
        callback: Callback<JSONObject>,
        attempt: Int
    ) {
        val settled = AtomicBoolean(false)
        val timeout = Runnable {
            if (settled.compareAndSet(false, true)) {
                onRecordStartCommandFailed(
                    action, actionName, targetDeviceId, attributes, requestId, callback, attempt,
                    ERROR_4G_SEND_COMMAND, "send record start command timeout after ${RECORD_START_CMD_TIMEOUT_MS}ms"
                )
            }
        }
        mainHandler.postDelayed(timeout, RECORD_START_CMD_TIMEOUT_MS)
        sendFourGRecordCommandOnce(action, targetDeviceId, attributes, requestId, object : Callback<JSONObject> {
            override fun onSuccess(value: JSONObject) {
                if (settled.compareAndSet(false, true)) {
                    mainHandler.removeCallbacks(timeout)
                    callback.onSuccess(value)
                }
            }

            override fun onException(code: String, msg: String) {
                if (settled.compareAndSet(false, true)) {
                    mainHandler.removeCallbacks(timeout)
                    onRecordStartCommandFailed(
                        action, actionName, targetDeviceId, attributes, requestId, callback, attempt, code, msg
                    )
                }
            }
        })
    }

    /**
     * Handles a failed or timed-out start. If the status store already shows recording or paused,
     * the start is reported as successful with an empty body. Otherwise the start is retried once.
     * For example, attempt 0 fails and is resent as attempt 1; if attempt 1 fails too, the error
     * is returned.
     */
    private fun onRecordStartCommandFailed(
        action: QuabezoDeviceTaskAction,
        actionName: String,
        targetDeviceId: Long,
        attributes: Map<String, String>,
        requestId: String,
        callback: Callback<JSONObject>,
        attempt: Int,
        code: String,
        msg: String
    ) {
        if (isRecordingActive()) {
            QuabezoTraceUtils.i(TAG, "[sendFourGCommand] record start already landed sn=$sn action=$actionName attempt=$attempt lastCode=$code")
            callback.onSuccess(JSONObject().put("body", JSONObject()))
            return
        }
        if (attempt < RECORD_START_CMD_MAX_RETRY && !closed) {
            val nextAttempt = attempt + 1
            QuabezoTraceUtils.i(
                TAG,
                "[sendFourGCommand] record start retry sn=$sn action=$actionName attempt=$nextAttempt lastCode=$code lastMsg=$msg"
            )
            sendFourGRecordStartCommandWithRetry(action, actionName, targetDeviceId, attributes, requestId, callback, nextAttempt)
        } else {
            if (action == QuabezoDeviceTaskAction.START) {
                // Closes the settle window on final failure, so later finish pushes are no longer
                // skipped.
                recordStartTimeMs = 0L
            }
            QuabezoTraceUtils.i(TAG, "[sendFourGCommand] record failed sn=$sn action=$actionName code=$code msg=$msg")
            callback.onException(code, msg)
        }
    }

    /**
     * Sends a single device-task command for the session's bound account. An empty attribute map
     * is sent as null, and stateCode is always null.
     */
    private fun sendFourGRecordCommandOnce(
        action: QuabezoDeviceTaskAction,
        targetDeviceId: Long,
        attributes: Map<String, String>,
        requestId: String,
        callback: Callback<JSONObject>
    ) {
        val device = findMatchingBoundDevice(sn, deviceId, deviceManageService.boundDevices)
        if (device == null || device.accountType < 0 || device.accountId.isBlank()) {
            callback.onException(ERROR_4G_QUERY_RECORD_TASK, "device account identity is invalid")
            return
        }
        val model = SendDeviceTaskCommandRequestModel()
        model.accountType = device.accountType
        model.accountId = device.accountId
        model.targetDeviceId = targetDeviceId
        model.taskType = QuabezoDeviceTaskType.RECORD.toServerInt()
        model.action = action.toServerAction()
        model.stateCode = null
        model.attributes = attributes.takeIf { it.isNotEmpty() }
        model.requestId = requestId
        try {
            deviceTaskService.sendDeviceTaskCommand(
                model,
                object : com.alibaba.android.dingtalkbase.rpc.RpcRequestHandler<SendDeviceTaskCommandResultModel>() {
                    override fun onLoadSuccess(result: SendDeviceTaskCommandResultModel?) {
                        callback.onSuccess(JSONObject().put("body", JSONObject()))
                    }

                    override fun onException(code: String, reason: String, throwable: Throwable?) {
                        // An empty server error code is replaced with ERROR_4G_SEND_COMMAND, so
                        // callers always receive a non-empty code.
                        callback.onException(code.ifEmpty { ERROR_4G_SEND_COMMAND }, reason)
                    }
                }
            )
        } catch (e: Throwable) {
            callback.onException(ERROR_4G_SEND_COMMAND, e.message.orEmpty())
        }
    }

    /**
     * Builds a device-status body for a 4G device. It queries the server record task when a fid is
     * known. When no fid is known and nothing is recording, it refreshes the bound devices once
     * and tries again. Otherwise it falls back to the local recording state. Battery percent from
     * the bound device is added only when it is positive.
     */
    internal fun queryFourGDeviceStatus(callback: Callback<JSONObject>) {
        if (closed || !protocolConnected) {
            callback.onException(ERROR_4G_QUERY_RECORD_TASK, "session disconnected")
            return
        }
        val device = findMatchingBoundDevice(sn, deviceId, deviceManageService.boundDevices)
        if (device == null || device.accountType < 0 || device.accountId.isBlank()) {
            callback.onException(ERROR_4G_QUERY_RECORD_TASK, "device account identity is invalid")
            return
        }
        val body = JSONObject()
        device.batteryPercent?.takeIf { it.toInt() > 0 }?.let { body.put(KEY_BATTERY_PERCENT, it.toInt()) }
        // Fid lookup order: the fid in the status store, then lastKnownFid, then the bound
        // device's recordingFid. The first positive store or cached value wins.
        val requestFid = deviceStatusStore.deviceStatus()?.recordingStatus?.fid?.toLongOrNull()?.takeIf { it > 0L }
            ?: lastKnownFid.takeIf { it > 0L }
            ?: device.recordingFid
        val targetDeviceId = deviceId.toLongOrNull()?.takeIf { it > 0L }
        if (requestFid > 0L && targetDeviceId != null) {
            val model = QueryRecordTaskRequestModel()
            model.accountType = device.accountType
            model.accountId = device.accountId
            model.deviceId = targetDeviceId
            model.fid = requestFid
            model.requestId = RpcHelper.buildRequestId()
            // The account, session and device id are captured so that a reply belonging to a
            // switched account or a changed session can be rejected.
            val requestAccountId = AccountService.getInstance().currentAccountId()
            try {
                deviceTaskService.queryRecordTask(
                    model,
                    object : com.alibaba.android.dingtalkbase.rpc.RpcRequestHandler<QueryRecordTaskResultModel>() {
                        override fun onException(code: String, reason: String, throwable: Throwable?) {
                            QuabezoTraceUtils.i(TAG, "[sendFourGCommand] queryRecordTask failed sn=$sn code=$code msg=$reason")
                            callback.onException(code.ifEmpty { ERROR_4G_QUERY_RECORD_TASK }, reason)
                        }

                        override fun onLoadSuccess(result: QueryRecordTaskResultModel?) {
                            if (closed || !protocolConnected ||
                                deviceId.toLongOrNull() != targetDeviceId ||
                                requestAccountId != AccountService.getInstance().currentAccountId()
                            ) {
                                callback.onException(ERROR_4G_QUERY_RECORD_TASK, "session changed during record task query")
                                return
                            }
                            // Re-resolves the fid at reply time. The task applies only if the fid
                            // is unchanged and the response fid is absent or equal. For example, a
                            // request for fid 42 is dropped if fid 43 started meanwhile, and only
                            // the battery body is returned.
                            val currentFid = deviceStatusStore.deviceStatus()?.recordingStatus?.fid?.toLongOrNull()
                                ?.takeIf { it > 0L }
                                ?: lastKnownFid.takeIf { it > 0L }
                                ?: fourGBoundDevice()?.recordingFid
                                ?: 0L
                            val deviceTask = result?.recordTask?.deviceTask
                            val responseFid = deviceTask?.attributes?.get(KEY_FID)
                            if (currentFid == requestFid &&
                                (responseFid == null || responseFid.toLongOrNull() == requestFid)
                            ) {
                                if (deviceTask == null) {
                                    callback.onSuccess(JSONObject().put("body", body.putLocalRecordStatus()))
                                    return
                                }
                                // The fid attribute is forced to the requested fid, so the body
                                // always names the task that was queried.
                                putRecordTaskFields(
                                    body,
                                    deviceTask.state ?: 0,
                                    (deviceTask.attributes ?: emptyMap()) + (KEY_FID to requestFid.toString())
                                )
                                callback.onSuccess(JSONObject().put("body", body))
                                return
                            }
                            QuabezoTraceUtils.i(
                                TAG,
                                "[queryFourGDeviceStatus] drop mismatched task requestFid=$requestFid responseFid=$responseFid currentFid=$currentFid"
                            )
                            callback.onSuccess(JSONObject().put("body", body))
                        }
                    }
                )
            } catch (e: Throwable) {
                callback.onException(ERROR_4G_QUERY_RECORD_TASK, e.message.orEmpty())
            }
            return
        }
        // With no fid and nothing recording, the bound devices are refreshed and the query runs
        // again. The second pass sees the throttle timestamp that was just set, so if the fid is
        // still missing it returns the local status instead of refreshing again.
        if (requestFid <= 0L && targetDeviceId != null && !isRecordingActive()) {
            val now = System.currentTimeMillis()
            if (now - lastBoundDevicesRefreshMs < BOUND_DEVICES_REFRESH_THROTTLE_MS) {
                callback.onSuccess(JSONObject().put("body", body.putLocalRecordStatus()))
            } else {
                lastBoundDevicesRefreshMs = now
                val accountId = AccountService.getInstance().currentAccountId()
                QuabezoTraceUtils.i(TAG, "[queryFourGDeviceStatus] no recording fid, refresh bound devices sn=$sn")
                deviceManageService.queryBoundDevices(
                    "record_fid_missing",
                    object : Callback<List<BoundDevice>> {
                        override fun onSuccess(value: List<BoundDevice>) {
                            // The retry is made only if the session is still open and the account
                            // has not changed. Otherwise the local status is returned.
                            if (!closed && accountId == AccountService.getInstance().currentAccountId()) {
                                queryFourGDeviceStatus(callback)
                            } else {
                                callback.onSuccess(JSONObject().put("body", body.putLocalRecordStatus()))
                            }
                        }

                        override fun onException(code: String, msg: String) {
                            // A refresh failure still succeeds, with the local status, so status
                            // queries do not fail just because the bound-device list could not be
                            // read.
                            callback.onSuccess(JSONObject().put("body", body.putLocalRecordStatus()))
                        }
                    }
                )
            }
            return
        }
        callback.onSuccess(JSONObject().put("body", body.putLocalRecordStatus()))
    }

    /**
     * While recording or paused, copies the store's status into the body with the duration clamped
     * to the Int range. If the stored audio status is blank, the body is returned unchanged. When
     * nothing is active, idle fields are written.
     */
    internal fun putRecordStatus(body: JSONObject): JSONObject = body.putLocalRecordStatus()

    private fun JSONObject.putLocalRecordStatus(): JSONObject {
        if (isRecordingActive()) {
            val status = deviceStatusStore.deviceStatus()?.recordingStatus
            if (status != null && status.audioStatus.isNotBlank()) {
                return put(KEY_AUDIO_STATUS, status.audioStatus)
                    .put(KEY_FID, status.fid)
                    .put(KEY_DURATION, recordingDurationMs().coerceIn(0L, Int.MAX_VALUE.toLong()).toInt())
                    .put(KEY_INCOGNITO_MODE, status.incognitoMode)
                    .put(KEY_INCOGNITO_TRANSCRIBE, status.incognitoTranscriptRetained)
            }
            return this
        }
        return putIdleRecordStatus()
    }

    /**
     * The idle shape: an empty fid string, zero duration, and both incognito flags false.
     */
    private fun JSONObject.putIdleRecordStatus(): JSONObject =
        this
            .put(KEY_AUDIO_STATUS, DEVICE_STATUS_IDLE)
            .put(KEY_FID, "")
            .put(KEY_DURATION, 0)
            .put(KEY_INCOGNITO_MODE, false)
            .put(KEY_INCOGNITO_TRANSCRIBE, false)

    /**
     * Converts a server record task into device-status fields. State 0 becomes recording, 2
     * becomes idle and 5 becomes paused. The offline state and unknown states leave the audio
     * fields untouched, though incognito flags present in the attributes are still written. A
     * positive fid is remembered in lastKnownFid.
     */
    private fun putRecordTaskFields(body: JSONObject, state: Int, attributes: Map<String, String>) {
        val fid = attributes[KEY_FID]?.toLongOrNull()?.takeIf { it > 0L } ?: currentRecordingFid()
        if (fid > 0L) {
            lastKnownFid = fid
        }
        val lastDuration = attributes[QuabezoConst.RECORD_TASK_ATTR_LAST_DURATION]?.toLongOrNull() ?: 0L
        // Incognito attributes are true only for the exact string "1".
        attributes[KEY_INCOGNITO_MODE]?.let { body.put(KEY_INCOGNITO_MODE, it == QuabezoConst.ATTR_VALUE_ENABLED) }
        attributes[KEY_INCOGNITO_TRANSCRIBE]?.let { body.put(KEY_INCOGNITO_TRANSCRIBE, it == QuabezoConst.ATTR_VALUE_ENABLED) }
        when (state) {
            QuabezoConst.TASK_RUNNING -> {
                val now = System.currentTimeMillis()
                // Local elapsed time counts only when the store is already tracking this same fid.
                // Otherwise it is 0.
                val localDurationMs =
                    if (deviceStatusStore.deviceStatus()?.recordingStatus?.fid == fid.toString())
                        recordService.recordingDurationMs(now).coerceAtLeast(0L)
                    else 0L
                var durationMs = lastDuration.coerceAtLeast(0L)
                val gray = ConnectionEnv.dep()?.gray
                // Duration is the time since last_start_time plus last_duration, capped at
                // Int.MAX_VALUE. For example, last_duration 60000 with a start 30000 ms ago gives
                // 90000. With a local value of 85000, the larger figure, 90000, is written.
                if (gray == null || gray.getBoolean(FIX_FOUR_G_RECORDING_DURATION, true)) {
                    val lastStartTime = attributes[QuabezoConst.RECORD_TASK_ATTR_LAST_START_TIME]?.toLongOrNull() ?: 0L
                    val elapsedMs = if (lastStartTime > 0L) (now - lastStartTime).coerceAtLeast(0L) else 0L
                    val maxInt = Int.MAX_VALUE.toLong()
                    durationMs = (elapsedMs.coerceAtMost(maxInt) + durationMs.coerceAtMost(maxInt)).coerceAtMost(maxInt)
                }
                body.put(KEY_AUDIO_STATUS, QuabezoConst.DEVICE_RECORDING)
                    .put(KEY_FID, fid.toString())
                    .put(KEY_DURATION, maxOf(durationMs, localDurationMs).toInt())
            }
            QuabezoConst.TASK_FINISH -> body.putIdleRecordStatus()
            // Paused reports last_duration as stored, with no elapsed time added, because the
            // clock is stopped.
            QuabezoConst.TASK_PAUSE -> body.put(KEY_AUDIO_STATUS, QuabezoConst.DEVICE_PAUSED)
                .put(KEY_FID, fid.toString())
                .put(KEY_DURATION, lastDuration.coerceAtLeast(0L).toInt())
            TASK_4G_OFFLINE -> QuabezoTraceUtils.i(
                TAG,
                "[putRecordTaskFields] offline state, keep current record status. fid=$fid"
            )
            else -> QuabezoTraceUtils.i(
                TAG,
                "[putRecordTaskFields] unknown state=$state fid=$fid, keep current record status"
            )
        }
    }

    /**
     * Same sources as queryFourGDeviceStatus, but lastKnownFid is checked first. Returns 0 when no
     * source has a positive fid.
     */
    internal fun currentRecordingFid(): Long =
        lastKnownFid.takeIf { it > 0L }
            ?: deviceStatusStore.deviceStatus()?.recordingStatus?.fid?.toLongOrNull()?.takeIf { it > 0L }
            ?: findMatchingBoundDevice(sn, deviceId, deviceManageService.boundDevices)?.recordingFid
            ?: 0L

    /**
     * Paused counts as active, because the task still holds a fid and a duration.
     */
    internal fun isRecordingActive(): Boolean {
        val recordingState = deviceStatusStore.deviceStatus()?.recordingStatus?.audioStatus
        return recordingState == QuabezoConst.DEVICE_RECORDING || recordingState == QuabezoConst.DEVICE_PAUSED
    }

    /**
     * Decides whether a finish or offline push should be ignored. For example, a start sent at T
     * makes a finish at T+3 s be skipped. The first check after T+5 s clears the start time
     * instead. A finish for a different positive fid while another task is active is also skipped.
     */
    private fun shouldSkipFinishState(fid: Long): Boolean {
        val startTime = recordStartTimeMs
        if (startTime > 0L) {
            if (System.currentTimeMillis() - startTime <= RECORD_CMD_SETTLE_WINDOW_MS) {
                QuabezoTraceUtils.i(TAG, "[shouldSkipFinishState] sn=$sn record starting, skip stale finish fid=$fid")
                return true
            }
            recordStartTimeMs = 0L
        }
        val recordingStatus = deviceStatusStore.deviceStatus()?.recordingStatus
        val audioStatus = recordingStatus?.audioStatus
        val active = audioStatus == QuabezoConst.DEVICE_RECORDING || audioStatus == QuabezoConst.DEVICE_PAUSED
        val currentFid = recordingStatus?.fid?.toLongOrNull() ?: 0L
        if (active && currentFid > 0L && fid > 0L && fid != currentFid) {
            QuabezoTraceUtils.i(
                TAG,
                "[shouldSkipFinishState] sn=$sn finish state of other task, skip. fid=$fid currentFid=$currentFid"
            )
            return true
        }
        return false
    }

    /**
     * Applies a record task pushed by the server, in this order: watermark check, finish-state
     * gating, dedup by task key, then applying the status.
     */
    internal fun applyRemoteRecordTask(deviceTask: DeviceTaskDTO) {
        if (closed) {
            return
        }
        // A missing or zero updateTime bypasses the watermark. With watermark 100, a push with 100
        // is dropped and one with 101 is accepted and becomes the new watermark.
        val updateTime = deviceTask.updateTime ?: 0L
        if (updateTime > 0L) {
            if (updateTime <= remoteTaskWatermark) {
                QuabezoTraceUtils.i(
                    TAG,
                    "[applyRemoteRecordTask] drop stale push sn=$sn incoming=$updateTime watermark=$remoteTaskWatermark"
                )
                return
            }
            remoteTaskWatermark = updateTime
        }
        val state = deviceTask.state ?: 0
        val attributes: Map<String, String> = deviceTask.attributes ?: emptyMap()
        val fid = attributes[KEY_FID]?.toLongOrNull()?.takeIf { it > 0L } ?: currentRecordingFid()
        if ((state == QuabezoConst.TASK_FINISH || state == TASK_4G_OFFLINE) && shouldSkipFinishState(fid)) {
            return
        }
        val taskKey = "$state|$fid|${attributes[QuabezoConst.RECORD_TASK_ATTR_LAST_START_TIME]}|${attributes[QuabezoConst.RECORD_TASK_ATTR_LAST_DURATION]}"
        if (taskKey == lastRemoteTaskKey) {
            return
        }
        lastRemoteTaskKey = taskKey
        // A recording task (state 0) confirms the start, which closes the settle window.
        if (state == QuabezoConst.TASK_RUNNING) {
            recordStartTimeMs = 0L
        }
        QuabezoTraceUtils.i(TAG, "[applyRemoteRecordTask] sn=$sn state=$state fid=$fid")
        val body = JSONObject()
        putRecordTaskFields(body, state, attributes)
        applyDeviceStatus("服务端录音任务(state=$state)", body)
        // Cleared after applying, because putRecordTaskFields has just stored this fid in
        // lastKnownFid.
        if (state == QuabezoConst.TASK_FINISH) {
            lastKnownFid = 0L
        }
    }

    internal fun applyRemoteDeviceStatus(body: JSONObject) {
        applyDeviceStatus("服务端设备状态推送", body)
    }

    /**
     * Merges the body into the status store and returns the merged status. The old status is read
     * first only for the 4G log line.
     */
    private fun applyDeviceStatus(source: String, body: JSONObject): QuabezoDeviceStatus {
        val recordingStatus = deviceStatusStore.deviceStatus()?.recordingStatus
        val oldAudioState = recordingStatus?.audioStatus
        val mergedStatus = deviceStatusStore.applyDeviceStatus(body)
        val newRecordingStatus = mergedStatus.recordingStatus

        if (is4G) {
            QuabezoTraceUtils.i(TAG,
                "[applyDeviceStatus] sn=$sn 来源=$source audioStatus $oldAudioState -> ${newRecordingStatus.audioStatus} 上报时长 ${recordingStatus?.durationMs}ms -> ${newRecordingStatus.durationMs}ms fid=${newRecordingStatus.fid} bodyKeys=${body.keys().asSequence().toList()}"
            )
            // On 4G, only bodies that carry audio_status update recording state. A battery-only
            // push therefore does not disturb the record service.
            if (body.optString(KEY_AUDIO_STATUS).isNotBlank()) {
                requestCounter.incrementAndGet()
                recordService.onDeviceStatusApplied(newRecordingStatus)
            }
        } else {
            requestCounter.incrementAndGet()
            recordService.onDeviceStatusApplied(newRecordingStatus)
        }

        // A BLE device that has become idle lets the pending user-name transfer continue, with the
        // device's firmware version.
        if (protocolConnected && !is4G && newRecordingStatus.audioStatus == DEVICE_STATUS_IDLE) {
            userNameTransfer.onDeviceIdle(mergedStatus.firmwareVersion)
        }

        return mergedStatus
    }

    /**
     * Tears the session down once. Later calls return immediately. Services are closed before the
     * store is cleared and the protocol is closed, and onClosed runs last so the owner sees a
     * fully closed session.
     */
    private fun close() {
        if (closed) {
            return
        }
        closed = true
        QuabezoTraceUtils.i(TAG, "[close] sn=$sn deviceId=$deviceId")
        if (is4G) {
            Quabezo4GSessions.detach(this)
        }
        wakeLockCoordinator.close("session_closed")
        recordDeviceStatusReporter.close()
        if (asrListener != null) {
            stopAsrStream()
        }
        deviceFileService.close()
        deviceAudioService.close()
        recordService.close()
        voicePrintService.close()
        deviceNoteService.close()
        otaService.close()
        deviceStatusStore.clear()
        protocol.close()
        onClosed?.invoke(this)
    }

    /**
     * Reconnects a bound device after checking its account identity. A 4G device connects with an
     * empty secret. A BLE device needs the bound secret and fails with code "2" without it.
     */
    fun connect(callback: Callback<Unit>) {
        val info = boundDevice()
        if (info == null || info.accountType < 0 || info.accountId.isBlank()) {
            callback.onException("2", "device account identity is invalid")
            return
        }
        QuabezoTraceUtils.i(TAG, "[connect] start sn=$sn deviceId=$deviceId is4G=$is4G")
        if (is4G) {
            protocol.connectDevice(deviceId, info.accountId, "", ConnectDeviceCallback(this, callback))
            return
        }
        loadDeviceSecret(LoadDeviceSecretCallback(info, this, callback))
    }

    /**
     * First-time bind: it opens the transport, reads the device info to learn capabilities, then
     * runs the auth chain. Each failure stops the chain and is passed on unchanged.
     */
    internal fun bind(callback: Callback<Unit>) {
        QuabezoTraceUtils.i(TAG, "[bind] start sn=$sn")
        protocol.connectTransport(object : Callback<Unit> {
            override fun onException(code: String, msg: String) {
                QuabezoTraceUtils.i(TAG, "[bind] fail(connectBle) sn=$sn code=$code msg=$msg")
                callback.onException(code, msg)
            }

            override fun onSuccess(value: Unit) {
                protocol.getDeviceInfo(object : Callback<JSONObject> {
                    override fun onSuccess(info: JSONObject) {
                        updateCapabilities(JSONObject().put("body", info))
                        DeviceInfoCallback(this@QuabezoSessionImpl, callback).onSuccess(info)
                    }

                    override fun onException(code: String, msg: String) {
                        QuabezoTraceUtils.i(TAG, "[bind] fail(getDeviceInfo) sn=$sn code=$code msg=$msg")
                        callback.onException(code, msg)
                    }
                })
            }
        })
    }

    fun unbind(callback: Callback<Unit>) {
        QuabezoTraceUtils.i(TAG, "[unbind] start sn=$sn deviceId=$deviceId")
        val device = boundDevice()
        if (device == null || device.accountType < 0 || device.accountId.isBlank()) {
            callback.onException("2", "device account identity is invalid")
            return
        }
        // The file, status-report and record services are prepared before the transport is opened,
        // and they stay prepared even if the reset later fails.
        deviceFileService.prepareForUnbind()
        recordDeviceStatusReporter.suppressIdle()
        recordService.prepareForUnbind()
        protocol.connectTransport(object : Callback<Unit> {
            override fun onSuccess(value: Unit) {
                // The server unbind comes first; the device is reset only once it succeeded.
                server.unbindV3(device.accountType.toString(), device.accountId, sn, deviceId, device.devServId ?: 0, object : Callback<Unit> {
                    override fun onSuccess(t: Unit) {
                        resetDevice(object : Callback<JSONObject> {
                            override fun onSuccess(respJson: JSONObject) {
                                callback.onSuccess(Unit)
                            }

                            override fun onException(code: String, msg: String) {
                                callback.onException(code, msg)
                            }
                        })
                    }

                    override fun onException(code: String, msg: String) {
                        callback.onException(code, msg)
                    }
                })
            }

            override fun onException(code: String, msg: String) {
                callback.onException(code, msg)
            }
        })
    }

    /**
     * Single-flight recovery of the recording status. Callers that arrive during a recovery join
     * the pending list. Within 3 s of a successful recovery, when a status exists, the cached
     * status is returned. Otherwise one query runs and every waiting caller gets its result.
     */
    override fun refreshRecordingStatus(callback: Callback<QuabezoDeviceStatus>?) {
        if (closed || !protocolConnected) {
            callback?.onException(ERROR_4G_QUERY_RECORD_TASK, "session disconnected")
            return
        }
        val cachedStatus: QuabezoDeviceStatus? = synchronized(recoveryLock) {
            val pending = pendingRecoveryCallbacks
            if (pending != null) {
                if (callback != null) pending.add(callback)
                // Returns from refreshRecordingStatus itself, because synchronized is inline. The
                // caller has been queued on the recovery in flight.
                return
            }

            val status = deviceStatusStore.deviceStatus()
            val now = SystemClock.elapsedRealtime()

            // For example, a success at 10 000 ms followed by a call at 11 500 ms with a stored
            // status gets the cached status. A call at 13 000 ms, or one with no status, starts a
            // new query.
            if (lastRecoveryTimeMs <= 0L ||
                (now - lastRecoveryTimeMs) >= RECORD_RECOVERY_THROTTLE_MS ||
                status == null
            ) {
                pendingRecoveryCallbacks = ArrayList<Callback<QuabezoDeviceStatus>>().apply {
                    if (callback != null) add(callback)
                }
                null
            } else {
                status
            }
        }
        if (cachedStatus != null) {
            callback?.onSuccess(cachedStatus)
            return
        }

        val completion = object : Callback<QuabezoDeviceStatus> {
            override fun onException(code: String, msg: String) {
                settleRecordRecovery(success = false) { it.onException(code, msg) }
            }

            override fun onSuccess(deviceStatus: QuabezoDeviceStatus) {
                settleRecordRecovery(success = true) { it.onSuccess(deviceStatus) }
            }
        }

        try {
            // On 4G the bound devices are refreshed first, so the fid lookup can use an up-to-date
            // recordingFid.
            if (is4G) {
                val accountId = AccountService.getInstance().currentAccountId()
                deviceManageService.queryBoundDevices(
                    "record_status_recovery",
                    refresh4GRecordingStatusAfterBoundDevicesRefresh(accountId, completion)
                )
            } else {
                queryDeviceStatus(completion)
            }
        } catch (e: Exception) {
            completion.onException(ERROR_4G_QUERY_RECORD_TASK, e.message.orEmpty())
        }
    }

    /**
     * Continues a 4G recovery after the bound devices are refreshed. It stops if the session
     * closed or the account changed, and otherwise applies the queried body to the store before
     * completing.
     */
    private fun refresh4GRecordingStatusAfterBoundDevicesRefresh(
        accountId: String?,
        completion: Callback<QuabezoDeviceStatus>
    ): Callback<List<BoundDevice>> = object : Callback<List<BoundDevice>> {
        override fun onSuccess(value: List<BoundDevice>) {
            if (closed || accountId != AccountService.getInstance().currentAccountId()) {
                completion.onException(ERROR_4G_QUERY_RECORD_TASK, "session changed during record status recovery")
                return
            }
            queryFourGDeviceStatus(object : Callback<JSONObject> {
                override fun onSuccess(respJson: JSONObject) {
                    completion.onSuccess(
                        applyDeviceStatus("record status recovery", respJson.optJSONObject("body") ?: JSONObject())
                    )
                }

                override fun onException(code: String, msg: String) {
                    completion.onException(code, msg)
                }
            })
        }

        override fun onException(code: String, msg: String) {
            completion.onException(code, msg)
        }
    }

    /**
     * Swaps the pending list out under the lock and notifies the callers outside it. A callback
     * that starts a new refresh therefore begins a fresh recovery instead of joining the one being
     * drained. Only a success moves the throttle timestamp, so a failure can be retried at once.
     */
    private fun settleRecordRecovery(
        success: Boolean,
        notify: (Callback<QuabezoDeviceStatus>) -> Unit
    ) {
        val callbacks = synchronized(recoveryLock) {
            // Nothing is pending, so this recovery was already settled and the late result is
            // discarded.
            val current = pendingRecoveryCallbacks ?: return
            pendingRecoveryCallbacks = null
            if (success) lastRecoveryTimeMs = SystemClock.elapsedRealtime()
            current.toList()
        }
        callbacks.forEach(notify)
    }

    /**
     * Wraps the caller's callback in a new object that forwards success and failure unchanged.
     */
    private fun audioSourceCallback(callback: Callback<Unit>): Callback<Unit> = object : Callback<Unit> {
        override fun onSuccess(value: Unit) {
            callback.onSuccess(Unit)
        }

        override fun onException(code: String, msg: String) {
            callback.onException(code, msg)
        }
    }

    override fun setAudioSource(audioSource: Int, callback: Callback<Unit>) {
        recordService.setAudioSource(audioSource, audioSourceCallback(callback))
    }

    override fun switchAudioSource(audioSource: Int, callback: Callback<Unit>) {
        recordService.switchAudioSource(audioSource, audioSourceCallback(callback))
    }

    override fun startAsrStream(audioStreamWssUrl: String, listener: QuabezoAsrListener) {
        // A rejected request gets no callback. It is only logged, and the listener is left as it
        // was.
        if (!protocolConnected || audioStreamWssUrl.isBlank()) {
            QuabezoTraceUtils.i(TAG, "[startAsrStream] reject sn=$sn connected=$protocolConnected urlBlank=${audioStreamWssUrl.isBlank()}")
            return
        }
        // The listener is stored before the native stream starts, so the earliest ASR events find
        // it.
        asrListener = listener
        QuabezoAudioTools.StartAsr(audioStreamWssUrl)
        QuabezoTraceUtils.i(TAG, "[startAsrStream] requested sn=$sn")
    }

    override fun stopAsrStream() {
        // Clears the listener whatever the native stop returns, so ASR events after this point are
        // dropped.
        val result = QuabezoAudioTools.StopAsr()
        asrListener = null
        QuabezoTraceUtils.i(TAG, "[stopAsrStream] sn=$sn result=$result")
    }

    private fun onRecordingStatusChanged(status: QuabezoRecordingStatus) {
        // Only BLE sessions fan recording changes out to audio, file sync, the wake lock and
        // status reporting.
        if (!is4G) {
            deviceAudioService.onRecordingStatus(status)
            deviceFileService.onRecordingStatus(status)
            wakeLockCoordinator.onDeviceStatus(status.audioStatus)
            recordDeviceStatusReporter.onDeviceStatus(status)
            recordingFileSyncCoordinator.onDeviceStatus(status)
        }
    }

    private fun onProcessMessage(message: IotMessage) {
        val body = message.body ?: return
        // Only stream packets whose source is the device feed the voice-memo sync coordinator.
        if (message.cmd == DtIotQuabezoCmd.STREAM_PACKET_SEND.cmd &&
            body.optString(KEY_SOURCE) == SOURCE_DEVICE
        ) {
            melvaDorFileSyncCoordinator.onProcess(body.optString(KEY_PROCESS))
        }
    }

    private fun onDeviceStatusMessage(message: IotMessage) {
        val msgObj = message.body ?: return
        // A master switch reply that carries a device role is merged into the store, and storage
        // is rechecked.
        if (message.cmd == DtIotQuabezoCmd.SWITCH_MASTER.cmd && msgObj.has("device_role")) {
            deviceStatusStore.applyDeviceStatus(msgObj)
            deviceFileService.onStorageChanged()
        }
        // Any battery or charging key triggers a full status query. That query updates the store
        // itself, so its result is discarded here.
        if (msgObj.has(KEY_BATTERY_PERCENT) ||
            msgObj.has(KEY_CHARGING) ||
            msgObj.has(KEY_IS_CHARGING) ||
            msgObj.has(KEY_CHARGE_STATUS) ||
            msgObj.has(KEY_BATTERY_STATUS)
        ) {
            queryDeviceStatus(object : Callback<QuabezoDeviceStatus> {
                override fun onSuccess(value: QuabezoDeviceStatus) {}
                override fun onException(code: String, msg: String) {}
            })
        }
    }

    override fun addAudioDiagnosticsListener(listener: QuabezoAudioDiagnosticsListener) {
        protocol.addAudioDiagnosticsListener(listener)
    }

    override fun addAudioStateListener(listener: QuabezoAudioStateListener) {
        deviceAudioService.addListener(listener)
    }

    override fun addDeviceNoteListener(listener: QuabezoDeviceNoteListener) {
        deviceNoteService.addListener(listener)
    }

    override fun addDeviceStatusListener(listener: QuabezoDeviceStatusListener) {
        deviceStatusStore.addDeviceStatusListener(listener)
    }

    override fun addFileSyncEventListener(listener: QuabezoFileSyncEventListener) {
        deviceFileService.addFileSyncEventListener(listener)
    }

    override fun addFileSyncStateListener(listener: QuabezoFileSyncStateListener) {
        deviceFileService.addFileSyncStateListener(listener)
    }

    override fun addMessageListener(listener: IotMessageListener) {
        protocol.addMessageListener(listener)
    }

    fun addOneShotIncognitoListener(listener: (Boolean) -> Unit) {
        recordService.addOneShotIncognitoListener(listener)
    }

    override fun addRecordingStatusListener(listener: RecordingStatusListener) {
        recordService.addRecordingStatusListener(listener)
    }

    fun addSettingListener(listener: QuabezoSettingValueListener) {
        settingService.addListener(listener)
    }

    fun addStreamObserver(listener: RecordStreamListener) {
        recordService.addStreamObserver(listener)
    }

    internal fun cancelFileSync(fid: Long, callback: Callback<Unit>) {
        deviceFileService.cancelFileSync(fid, callback)
    }

    override fun cancelSync() {
        deviceFileService.cancelSync()
    }

    override fun cancelSync(callback: Callback<Unit>) {
        deviceFileService.cancelSync(callback)
    }

    override fun cancelVoicePrintRecording(callback: Callback<Unit>) {
        voicePrintService.cancel(callback)
    }

    override fun closeAp(callback: Callback<JSONObject>) {
        protocol.closeAp(callback)
    }

    override fun closeOtaWifiAccessPoint() {
        otaService.closeWifiAccessPoint()
    }

    override fun deleteFile(fid: Long, callback: Callback<Unit>) {
        deviceFileService.deleteFile(fid, callback)
    }

    /**
     * Returns the cached merged status without querying, or null before any status has been
     * applied.
     */
    override fun deviceStatus(): QuabezoDeviceStatus? = deviceStatusStore.deviceStatus()

    /**
     * Without a protocol connection the session closes at once. Otherwise the disconnect command
     * is sent first, and the session closes whether it succeeds or fails.
     */
    override fun disconnect() {
        if (!protocolConnected) {
            close()
            return
        }
        protocol.disconnectDevice(object : Callback<JSONObject> {
            override fun onException(code: String, msg: String) {
                QuabezoTraceUtils.i(TAG, "[disconnect] cmd308 failed: $code $msg")
                close()
            }

            override fun onSuccess(respJson: JSONObject) {
                close()
            }
        })
    }

    /**
     * Closes locally without sending the disconnect command.
     */
    internal fun disconnectForTakeover() {
        disconnectImmediately()
    }

    internal fun disconnectImmediately() {
        close()
    }

    override fun fetchFileList(callback: Callback<List<QuabezoDeviceFile>>) {
        deviceFileService.fetchFileList(callback)
    }

    override fun fetchFileList(range: LongRange, callback: Callback<List<QuabezoDeviceFile>>) {
        deviceFileService.fetchFileList(range, callback)
    }

    override fun fetchFilePage(cursor: Long, pageSize: Int, callback: Callback<QuabezoDeviceFilePage>) {
        deviceFileService.fetchFilePage(cursor, pageSize, callback)
    }

    override fun fileSyncState(): QuabezoFileSyncState = deviceFileService.fileSyncState()

    override val audioState: com.obtaren.qwnote.quabezo.audio.QuabezoAudioState
        get() = deviceAudioService.snapshot()

    /**
     * Always false for 4G sessions, which have no connection.
     */
    internal val awaitingDeviceDiscovery: Boolean
        get() = connection?.isAwaitingDeviceDiscovery ?: false

    override val bleConnected: Boolean
        get() = protocol.getBleConnected()

    /**
     * Falls back to OTHER while the device is missing from the bound list.
     */
    override val deviceType: QuabezoDeviceType
        get() = boundDevice()?.type ?: QuabezoDeviceType.OTHER

    override val disconnectReason: String?
        get() = connection?.disconnectReason()

    override val hardwareEdition: String?
        get() = boundDevice()?.hardwareEdition

    /**
     * Empty for 4G sessions, which have no connection.
     */
    override val name: String
        get() = connection?.deviceName.orEmpty()

    override val otaActive: Boolean
        get() = otaService.active

    override val protocolConnected: Boolean
        get() = protocol.getProtocolConnected()

    override val protocolState: ConnectionState
        get() = protocol.getProtocolState()

    override fun openAp(type: Int, callback: Callback<JSONObject>) {
        protocol.openAp(type, callback)
    }

    override fun openOtaWifiAccessPoint(callback: Callback<QuabezoOtaWifiAccessPoint>) {
        otaService.openWifiAccessPoint(callback)
    }

    /**
     * Fetches the file list for the one-fid range [fid, fid] and exports the entry whose fid
     * matches. An empty result fails with file_not_found.
     */
    fun prepareFileForExport(fid: Long, callback: Callback<String>) {
        fetchFileList(LongRange(fid, fid), PrepareExportCallback(fid, this, callback))
    }

    override fun queryAudioSource(callback: Callback<AudioSourceInfo>) {
        deviceAudioService.query(callback)
    }

    override fun queryDeviceSettings(settingKeys: List<String>, callback: Callback<Map<String, String>>) {
        settingService.queryDeviceSettings(deviceId, settingKeys, callback)
    }

    /**
     * Goes through sendCommand, so on 4G the request reaches queryFourGDeviceStatus. A reply is
     * applied only if the session is still open and connected and the account is unchanged.
     * Otherwise the caller gets a failure instead of stale data.
     */
    override fun queryDeviceStatus(callback: Callback<QuabezoDeviceStatus>?) {
        QuabezoTraceUtils.i(TAG, "[queryDeviceStatus] sn=$sn")
        val requestAccountId = AccountService.getInstance().currentAccountId()
        if (closed) {
            callback?.onException(ERROR_4G_QUERY_RECORD_TASK, "session disconnected")
            return
        }
        sendCommand(DtIotQuabezoCmd.SYNC_DEV_STATUS.cmd, JSONObject(), object : Callback<JSONObject> {
            override fun onSuccess(msgObj: JSONObject) {
                if (!closed &&
                    protocolConnected &&
                    requestAccountId == AccountService.getInstance().currentAccountId()
                ) {
                    val body = msgObj.optJSONObject("body") ?: JSONObject()
                    val status = applyDeviceStatus("主动查询设备状态(cmd306)", body)
                    callback?.onSuccess(status)
                } else {
                    callback?.onException(
                        ERROR_4G_QUERY_RECORD_TASK,
                        "session changed during device status query"
                    )
                }
            }

            override fun onException(code: String, msg: String) {
                callback?.onException(code, msg)
            }
        })
    }

    override fun queryFirmware(targetVersion: String, callback: Callback<FirmwareInfo>) {
        otaService.queryFirmware(targetVersion, callback)
    }

    /**
     * Converts the whole response object to a string map, not only its body.
     */
    override fun queryGraySwitch(callback: Callback<Map<String, String>>) {
        QuabezoTraceUtils.i(TAG, "[queryGraySwitch] sn=$sn")
        val body = JSONObject().put(KEY_ACTION, "get")
        sendCommand(DtIotQuabezoCmd.GRAY_SWITCH.cmd, body, object : Callback<JSONObject> {
            override fun onSuccess(respJson: JSONObject) {
                callback.onSuccess(QuabezoJson.toStringMap(respJson))
            }

            override fun onException(code: String, msg: String) {
                callback.onException(code, msg)
            }
        })
    }

    /**
     * The server setting wins. "1" or any case of "true" means enabled, and any other value means
     * disabled. Only a missing value makes the record service ask the device.
     */
    override fun queryIncognitoMode(callback: Callback<Boolean>) {
        settingService.queryDeviceSettings(deviceId, listOf(KEY_INCOGNITO_MODE), object : Callback<Map<String, String>> {
            override fun onException(code: String, msg: String) {
                callback.onException(code, msg)
            }

            override fun onSuccess(settings: Map<String, String>) {
                val value = settings[KEY_INCOGNITO_MODE]
                val serverEnabled = value?.let { it == "1" || it.equals("true", ignoreCase = true) }
                if (serverEnabled == null) {
                    recordService.queryIncognitoMode(callback)
                } else {
                    callback.onSuccess(serverEnabled)
                }
            }
        })
    }

    override fun queryScheduleRecording(callback: Callback<ScheduleRecordingInfo>) {
        recordService.queryScheduleRecording(callback)
    }

    override fun queryVoiceKeyCustomization(callback: Callback<Int>) {
        recordService.queryVoiceKeyCustomization(callback)
    }

    override fun recordOperation(action: String, callback: Callback<Unit>) {
        recordService.recordOperation(action, callback)
    }

    override fun recordOperationWithResult(action: String, callback: Callback<QuabezoRecordOperationResult>) {
        recordService.recordOperationWithResult(action, callback)
    }

    override fun recordingDurationMs(timestampMs: Long): Long {
        return recordService.recordingDurationMs(timestampMs)
    }

    override fun registerCommandHandler(cmd: Int, handler: (String) -> Boolean) {
        protocol.registerCommandHandler(cmd, handler)
    }

    internal fun releaseOtaReservation() {
        otaService.releaseReservation()
    }

    override fun removeAudioDiagnosticsListener(listener: QuabezoAudioDiagnosticsListener) {
        protocol.removeAudioDiagnosticsListener(listener)
    }

    override fun removeAudioStateListener(listener: QuabezoAudioStateListener) {
        deviceAudioService.removeListener(listener)
    }

    override fun removeDeviceNoteListener(listener: QuabezoDeviceNoteListener) {
        deviceNoteService.removeListener(listener)
    }

    override fun removeDeviceStatusListener(listener: QuabezoDeviceStatusListener) {
        deviceStatusStore.removeDeviceStatusListener(listener)
    }

    override fun removeFileSyncEventListener(listener: QuabezoFileSyncEventListener) {
        deviceFileService.removeFileSyncEventListener(listener)
    }

    override fun removeFileSyncStateListener(listener: QuabezoFileSyncStateListener) {
        deviceFileService.removeFileSyncStateListener(listener)
    }

    override fun removeMessageListener(listener: IotMessageListener) {
        protocol.removeMessageListener(listener)
    }

    fun removeOneShotIncognitoListener(listener: (Boolean) -> Unit) {
        recordService.removeOneShotIncognitoListener(listener)
    }

    override fun removeRecordingStatusListener(listener: RecordingStatusListener) {
        recordService.removeRecordingStatusListener(listener)
    }

    fun removeSettingListener(listener: QuabezoSettingValueListener) {
        settingService.removeListener(listener)
    }

    fun removeStreamObserver(listener: RecordStreamListener) {
        recordService.removeStreamObserver(listener)
    }

    internal fun reserveOta() {
        otaService.reserve()
    }

    /**
     * Uses the interface's default success codes, with ignoreCode left at its default.
     */
    fun sendCommand(cmd: Int, body: JSONObject, callback: Callback<JSONObject>) {
        sendCommand(cmd, body, callback, QuabezoSession.DEFAULT_SUCCESS_CODES)
    }

    override fun sendCommand(
        cmd: Int,
        body: JSONObject,
        callback: Callback<JSONObject>,
        okCodes: List<Int>,
        ignoreCode: Boolean
    ) {
        protocol.sendCommand(cmd, body, callback, okCodes, ignoreCode = ignoreCode)
    }

    override fun sendRemark(fid: Long, timestampMs: Long, type: Int, callback: Callback<Unit>) {
        recordService.sendRemark(fid, timestampMs, type, callback)
    }

    override fun setBleName(name: String, callback: Callback<Unit>) {
        QuabezoTraceUtils.i(TAG, "[setBleName] name=$name sn=$sn")
        sendCommand(
            DtIotQuabezoCmd.DEVICE_SETTING.cmd,
            JSONObject().put("ble_name", name),
            QuabezoCallbacks.unit(callback)
        )
    }

    override fun setDeviceIncognitoMode(enabled: Boolean, callback: Callback<Unit>) {
        recordService.setIncognitoMode(enabled, callback)
    }

    /**
     * Builds {"action":"set","params":{key:value,...}}. An empty map still sends an empty params
     * object.
     */
    override fun setGraySwitch(params: Map<String, Int>, callback: Callback<Unit>) {
        QuabezoTraceUtils.i(TAG, "[setGraySwitch] params=$params sn=$sn")
        val body = JSONObject().put(KEY_ACTION, "set")
        val paramsJson = JSONObject()
        for ((key, value) in params) {
            paramsJson.put(key, value)
        }
        body.put("params", paramsJson)
        sendCommand(DtIotQuabezoCmd.GRAY_SWITCH.cmd, body, QuabezoCallbacks.unit(callback))
    }

    /**
     * The server setting is updated first. If that fails, the device is not touched.
     * setDeviceIncognitoMode, by contrast, changes only the device.
     */
    override fun setIncognitoMode(enabled: Boolean, callback: Callback<Unit>) {
        settingService.updateDeviceSetting(deviceId, KEY_INCOGNITO_MODE, if (enabled) "1" else "0", object : Callback<Unit> {
            override fun onSuccess(value: Unit) {
                recordService.setIncognitoMode(enabled, callback)
            }

            override fun onException(code: String, msg: String) {
                callback.onException(code, msg)
            }
        })
    }

    override fun setOneShotIncognitoMode(enabled: Boolean, callback: Callback<Unit>) {
        recordService.setOneShotIncognitoMode(enabled, callback)
    }

    override fun setScheduleRecording(currentSeconds: Long, items: List<ScheduleRecordingItem>, callback: Callback<Unit>) {
        recordService.setScheduleRecording(currentSeconds, items, callback)
    }

    override fun setVoiceKeyCustomization(value: Int, callback: Callback<Unit>) {
        recordService.setVoiceKeyCustomization(value, callback)
    }

    override fun skipCurrentFile() {
        deviceFileService.skipCurrentFile()
    }

    override fun startOta(
        firmwarePath: String,
        newVersion: String,
        offset: Int,
        accessPoint: QuabezoOtaWifiAccessPoint?,
        listener: OtaListener
    ) {
        otaService.startOta(firmwarePath, newVersion, offset, accessPoint, listener)
    }

    override fun startOta(firmwarePath: String, newVersion: String, offset: Int, listener: OtaListener) {
        otaService.startOta(firmwarePath, newVersion, offset, listener)
    }

    fun startRecordStream() {
        recordService.startRecordStream()
    }

    override fun startRecordStream(listener: RecordStreamListener) {
        recordService.startRecordStream(listener)
    }

    override fun startRecording(callback: Callback<String>) {
        recordService.startRecording(callback)
    }

    override fun startSync(listener: BatchSyncListener) {
        deviceFileService.startSync(listener = listener)
    }

    override fun startVoicePrintRecording(callback: Callback<Unit>) {
        voicePrintService.start(callback)
    }

    override fun startWifiTransfer(listener: WifiTransferListener?) {
        deviceFileService.startWifiTransfer(listener)
    }

    override fun stopOta() {
        otaService.stopOta()
    }

    override fun stopRecordStream() {
        recordService.stopRecordStream()
    }

    override fun stopRecording(callback: Callback<Unit>) {
        recordService.stopRecording(callback)
    }

    override fun stopVoicePrintRecording(callback: QNCallback<VoicePrintRecordingResult>) {
        voicePrintService.stop(callback)
    }

    override fun stopWifiTransfer() {
        deviceFileService.stopWifiTransfer()
    }

    override fun switchMasterEar(callback: Callback<Unit>) {
        QuabezoTraceUtils.i(TAG, "[switchMasterEar] sn=$sn")
        sendCommand(DtIotQuabezoCmd.SWITCH_MASTER.cmd, JSONObject(), QuabezoCallbacks.unit(callback))
    }

    /**
     * Single-file and multi-file sync use BLE transfer. Wi-Fi transfer goes through
     * startWifiTransfer instead.
     */
    override fun syncFile(fid: Long, listener: BatchSyncListener) {
        deviceFileService.syncFile(fid, QuabezoFileTransferMode.BLE, listener)
    }

    /**
     * Same as syncFile, but the sync is tagged with the minutes-generation source.
     */
    internal fun syncFileForGenerateMinutes(file: QuabezoDeviceFile, listener: BatchSyncListener) {
        deviceFileService.syncFile(file, QuabezoFileTransferMode.BLE, listener, QuabezoFileSyncSource.GENERATE_MINUTES)
    }

    override fun syncFiles(fids: List<Long>, listener: BatchSyncListener) {
        deviceFileService.syncFilesByFids(fids, QuabezoFileTransferMode.BLE, listener)
    }

    override fun unregisterCommandHandler(cmd: Int, handler: (String) -> Boolean) {
        protocol.unregisterCommandHandler(cmd, handler)
    }

    override fun updateDeviceSetting(settingKey: String, settingValue: String, callback: Callback<Unit>) {
        settingService.updateDeviceSetting(deviceId, settingKey, settingValue, callback)
    }

    override fun voicePrintOperation(action: String, callback: Callback<Unit>) {
        voicePrintService.operate(action, callback)
    }
}
