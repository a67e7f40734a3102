/*
 * Runs the command session with one Quabezo device, either over a BLE IotConnection through the
 * native QuabezoAudioTools library or, when no connection is given, through an injected 4G RPC
 * sender. On BLE, sendCommand gets a msgId from the native send call and registers an observer on
 * replyObservable. It completes when addToBleRspMsgMap stores a reply under that msgId and
 * publishes it, or fails after a 10-second main-thread timeout. Native callbacks flow through
 * msgCallback into onMsgCallback, which gives each message to a registered command handler, fans
 * it out to message listeners, or stores it as a response. connectDevice chains transport connect,
 * GET_RANDOM, AES token and CONNECT_DEVICE, and only its success sets protocolState to Connected,
 * which most commands require. For CONNECT_DEVICE, a raw-byte decoder runs beside the native
 * parser, and lastConnectMsgId drops the second copy of the same reply.
 */
package com.obtaren.qwnote.quabezo

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.telephony.TelephonyManager
import com.android.dingersdk.nativeInterface.QuabezoAudioTools
import com.android.dingersdk.nativeInterface.DtIotEvent
import com.android.dingersdk.nativeInterface.RecvMsgCallback
import com.obtaren.qwnote.base.api.QNRuntime
import com.obtaren.qwnote.quabezo.file.QuabezoLocalFileRepository
import com.obtaren.qwnote.iot.ConnectCallback
import com.obtaren.qwnote.iot.ConnectionState
import com.obtaren.qwnote.iot.IotConnection
import com.obtaren.qwnote.iot.base.IObserver
import com.obtaren.qwnote.iot.base.Observable
import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.iot.connection.ConnectionEnv
import com.obtaren.qwnote.iot.util.DeviceInfoUtil
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * 钉者协议层：负责带 msgId 的请求/响应、广播、AP 热点、鉴权与连接状态。
 */
class QuabezoProtocol(
    private val sn: String,
    private val connection: IotConnection?,
    private val streamDataCallback: (data: ByteArray, size: Int, jsonHeader: String) -> Unit,
    private val eventHandler: (event: Int, msg: String) -> Unit,
    private val protocolConnectedHandler: () -> Unit,
    /** 4G RPC sender used by [sendCommand] when the device is 4G. */
    private val fourGCommandSender: ((cmd: Int, body: JSONObject, callback: Callback<JSONObject>) -> Unit)? = null,
) {
    /** 4G path flag — derived from whether the [connection] is absent; 4G devices have no BLE transport. */
    private val is4G: Boolean = connection == null
    /**
     * Publishes the msgId of each stored response; every in-flight BLE command registers its own
     * observer and reacts only when the published value equals its msgId.
     */
    private val replyObservable = Observable<Int>(-1, false)
    /**
     * Raw response JSON keyed by msgId, kept in insertion order so the trimming in
     * addToBleRspMsgMap removes the oldest entries first.
     */
    private val pendingResponses = linkedMapOf<Int, String>()
    /** Arrival number of the reply stored under each msgId, so a command takes only a reply that came after it was sent. */
    private val replyArrivals = hashMapOf<Int, Long>()
    private var replyCount = 0L
    /** Timeout runnables of BLE commands still awaiting a reply; close runs them so each caller is completed. */
    private val pendingTimeouts = CopyOnWriteArrayList<Runnable>()
    /**
     * At most one handler per command id; a handler that returns true consumes the message before
     * listener dispatch or response matching.
     */
    private val commandHandlers = ConcurrentHashMap<Int, (String) -> Boolean>()
    private val messageListeners = CopyOnWriteArrayList<IotMessageListener>()
    /**
     * Only filled in DEBUG running mode (see addAudioDiagnosticsListener); receives native PCM,
     * raw BLE input, stream packet messages and keyword-filtered native logs.
     */
    private val audioDiagnosticsListeners = CopyOnWriteArrayList<QuabezoAudioDiagnosticsListener>()
    private val stateListeners = CopyOnWriteArrayList<(ConnectionState) -> Unit>()
    /**
     * Last transport state reported by the connection, seeded from the connection at construction,
     * or Disconnected for 4G.
     */
    private val atomicState = AtomicReference(connection?.getState() ?: ConnectionState.Disconnected)
    /**
     * Session-level state, separate from the transport; it is changed only through
     * updateProtocolState, which also notifies stateListeners.
     */
    @Volatile
    internal var protocolState: ConnectionState = ConnectionState.Disconnected
    /**
     * Command timeouts are posted here, so they fire on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Reassembles CONNECT_DEVICE replies from raw BLE chunks; reset before each CONNECT_DEVICE
     * send and on close.
     */
    private val responseDecoder = QuabezoConnectResponseDecoder()
    /**
     * msgId of the CONNECT_DEVICE request still awaiting a reply, or -1 when none is pending.
     */
    private val pendingConnectMsgId = AtomicInteger(-1)
    /**
     * msgId of a CONNECT_DEVICE reply already delivered by the raw-byte fallback, so the same
     * reply from the native path is dropped once.
     */
    private val lastConnectMsgId = AtomicInteger(-1)
    /**
     * Together with lastStreamReportMs and guarded by streamLock, counts STREAM_PACKET_SEND
     * callbacks for a summary log written at most once per 3 seconds.
     */
    private var streamPacketCount = 0
    private var lastStreamReportMs = SystemClock.elapsedRealtime()
    private val streamLock = Any()

    @Suppress("LocalVariableName", "PropertyName")
    private val NAME = "QuabezoProtocol"

    /**
     * Native callback sink; it is registered only when a BLE connection exists and is unregistered
     * in close.
     */
    private val msgCallback = object : RecvMsgCallback {
        // Packets with null data are dropped; a null JSON header is passed on as an empty string.
        override fun StreamDataCallback(data: ByteArray?, size: Int, jsonStr: String?) {
            data ?: return
            audioDiagnosticsListeners.forEach { it.onNativePcm(data, size, jsonStr) }
            streamDataCallback(data, size, jsonStr ?: "")
        }

        // Bytes the native layer wants written to the device go out over BLE; with no connection
        // nothing is sent.
        override fun OnSendData(event: Int, data: ByteArray?, size: Int) {
            data ?: return
            connection?.send(data)
        }

        override fun EventCallback(event: Int, msg: String) {
            QuabezoTraceUtils.i(NAME, "[onEventCallback] sn=$sn event=$event")
            eventHandler(event, msg)
        }

        override fun MsgCallback(cmd: Int, status: Int, msg: String) {
            onMsgCallback(cmd, status, msg)
        }

        // Logs go to diagnostics listeners only when any exist and the text contains one of
        // logKeywords, ignoring case; every log is traced either way.
        override fun LogCallback(msg: String?) {
            msg?.let { logMsg ->
                if (!audioDiagnosticsListeners.isEmpty() && logKeywords.any { kw -> logMsg.contains(kw, true) }) {
                    audioDiagnosticsListeners.forEach { it.onNativeAudioLog(logMsg) }
                }
            }
            QuabezoTraceUtils.i("dingersdk", msg)
        }
    }

    /**
     * For 4G the native library is neither initialised nor given a callback, so all traffic goes
     * through fourGCommandSender.
     */
    init {
        if (connection == null) {
            QuabezoTraceUtils.i(NAME, "[init] 4G device, skip native ble transport sn=$sn")
        } else {
            // Only a transport (BLE) device registers the native msg callback, initialises
            // native audio and subscribes to BLE data and state changes.
            ensureNativeInit()
            QuabezoAudioTools.RegistMsgCallback(msgCallback)
            // Order matters: diagnostics see the raw bytes first, the native parser may then raise
            // MsgCallback, and finally the fallback decoder scans the same bytes for a pending
            // CONNECT_DEVICE reply.
            connection.setDataListener { data ->
                audioDiagnosticsListeners.forEach { it.onBleInput(data) }
                QuabezoAudioTools.PushBleRecvData(data, data.size)
                routeConnectResponseFallback(data)
            }
            // Transport state changes are mapped onto protocolState by onConnectionStateChanged.
            connection.observeState { state ->
                onConnectionStateChanged(state)
            }
        }
    }
    /**
     * 连接 BLE 传输；4G 设备没有传输层，直接回调成功。
     */
    fun connectTransport(callback: Callback<Unit>) {
        QuabezoTraceUtils.i(NAME, "[connectTransport] start sn=$sn is4G=$is4G")
        // Only moves to Connecting; Connected is set later by connectDevice after CONNECT_DEVICE
        // succeeds.
        updateProtocolState(ConnectionState.Connecting, "connectTransport")
        // 4G device has no BLE transport — there's nothing to connect at the transport layer.
        val bleConnection = connection
        // A 4G device has no transport, so this succeeds at once.
        if (bleConnection == null) {
            callback.onSuccess(Unit)
            return
        }
        bleConnection.connect(object : ConnectCallback {
            override fun onSuccess() {
                QuabezoTraceUtils.i(NAME, "[connectTransport] success sn=$sn")
                callback.onSuccess(Unit)
            }

            override fun onError(code: String, msg: String) {
                QuabezoTraceUtils.i(NAME, "[connectTransport] fail sn=$sn code=$code msg=$msg")
                // A transport failure becomes ConnectFailed, which later Disconnected events will
                // not overwrite.
                updateProtocolState(ConnectionState.ConnectFailed, "connectTransport_failed")
                callback.onException(code, msg)
            }
        })
    }
    /**
     * 连接设备鉴权拿到 token，建立 IOT 会话。
     */
    fun connectDevice(deviceId: String, corpId: String, devSecret: String, callback: Callback<JSONObject>) {
        QuabezoTraceUtils.i(NAME, "[connectDevice] start sn=$sn deviceId=$deviceId is4G=$is4G")
        updateProtocolState(ConnectionState.Connecting, "connectDevice")
        // 4G device: no BLE handshake needed.
        if (is4G) {
            QuabezoTraceUtils.i(NAME, "[connectDevice] 4G success sn=$sn deviceId=$deviceId")
            updateProtocolState(ConnectionState.Connected, "connectDevice_4g")
            protocolConnectedHandler()
            callback.onSuccess(JSONObject())
            return
        }
        connectTransport(object : Callback<Unit> {
            override fun onSuccess(t: Unit) {
                // The secret is checked only after the transport connects, so this path also
                // disconnects the transport before reporting code "2".
                if (devSecret.isEmpty()) {
                    QuabezoTraceUtils.i(NAME, "[connectDevice] failed, no devSecret, sn=$sn deviceId=$deviceId")
                    updateProtocolState(ConnectionState.ConnectFailed, "connectDevice_no_secret")
                    connection?.disconnect("connectDevice_no_secret")
                    callback.onException("2", "devSecret is empty")
                    return
                }
                val onRandomCallback = object : Callback<String> {
                    override fun onSuccess(random: String) {
                        // The auth token is the device random encrypted with devSecret; a new
                        // random is fetched for each connect.
                        val aes = QuabezoAudioTools.AESEncrypt(devSecret, random)
                        val body = JSONObject()
                            .put("corp_id", corpId)
                            .put("token", aes)
                            .put("model", DeviceInfoUtil.getDeviceInfoString())
                            .put("timestamp", (System.currentTimeMillis() / 1000).toString())
                            .put("sdk_ver", QuabezoAudioTools.GetSdkVer())
                        // Sent with requireProtocolConnected = false because protocolState is
                        // still Connecting at this point.
                        sendCommand(
                            cmd = DtIotQuabezoCmd.CONNECT_DEVICE.cmd,
                            body = body,
                            callback = object : Callback<JSONObject> {
                                // The order is state first, then protocolConnectedHandler, then
                                // the caller, so the handler and caller already see
                                // getProtocolConnected() as true.
                                override fun onSuccess(t: JSONObject) {
                                    QuabezoTraceUtils.i(NAME, "[connectDevice] success sn=$sn deviceId=$deviceId")
                                    updateProtocolState(ConnectionState.Connected, "connectDevice_success")
                                    protocolConnectedHandler()
                                    callback.onSuccess(t)
                                }

                                override fun onException(code: String, msg: String) {
                                    QuabezoTraceUtils.i(NAME, "[connectDevice] fail(cmd307) sn=$sn code=$code msg=$msg")
                                    // Any CONNECT_DEVICE failure, including a timeout, marks
                                    // ConnectFailed and drops the transport.
                                    updateProtocolState(ConnectionState.ConnectFailed, "connectDevice_cmd307_failed")
                                    connection?.disconnect("connectDevice_cmd307_failed")
                                    callback.onException(code, msg)
                                }
                            },
                            requireProtocolConnected = false
                        )
                    }

                    override fun onException(code: String, msg: String) {
                        QuabezoTraceUtils.i(NAME, "[connectDevice] fail(getRandom) sn=$sn deviceId=$deviceId code=$code msg=$msg")
                        updateProtocolState(ConnectionState.ConnectFailed, "connectDevice_getRandom_failed")
                        connection?.disconnect("connectDevice_getRandom_failed")
                        callback.onException(code, msg)
                    }
                }
                QuabezoTraceUtils.i(NAME, "[getRandom] start sn=$sn")
                sendCommand(
                    DtIotQuabezoCmd.GET_RANDOM.cmd,
                    JSONObject().put("corp_id", corpId),
                    object: Callback<JSONObject> {
                        override fun onSuccess(msg: JSONObject) {
                            // A reply without body.random yields an empty random, which is still
                            // passed on to the encryption step.
                            val random = msg.optJSONObject("body")
                                ?.optString("random")
                                .orEmpty()
                            QuabezoTraceUtils.i(NAME, "[getRandom] success sn=$sn random=$random")
                            onRandomCallback.onSuccess(random)
                        }

                        override fun onException(code: String, msg: String) {
                            QuabezoTraceUtils.i(NAME, "[getRandom] failed sn=$sn code=$code msg=$msg")
                            onRandomCallback.onException(code, msg)
                        }
                    },
                    requireProtocolConnected = false
                )
            }

            // connectTransport has already set ConnectFailed; this repeats it and forwards the
            // transport error unchanged.
            override fun onException(code: String, msg: String) {
                updateProtocolState(ConnectionState.ConnectFailed, "connectDevice_ble_failed")
                callback.onException(code, msg)
            }

        })
    }
    /**
     * 鉴权流程：先拉随机串，再使用 devSecret 加密后下发 AUTH。
     */
    fun authDevice(corpId: String, devSecret: String, callback: Callback<JSONObject>) {
        // Same GET_RANDOM-then-encrypt flow as connectDevice, but it sends AUTH with a "payload"
        // field and never changes protocolState.
        QuabezoTraceUtils.i(NAME, "[authDevice] start sn=$sn")
        if (devSecret.isEmpty()) {
            QuabezoTraceUtils.i(NAME, "[authDevice] failed, no devSecret, sn=$sn")
            callback.onException("2", "devSecret is empty")
            return
        }
        val onRandom = object : Callback<String> {
            override fun onSuccess(random: String) {
                val payload = QuabezoAudioTools.AESEncrypt(devSecret, random)
                val body = JSONObject()
                    .put("payload", payload)
                    .put("timestamp", System.currentTimeMillis().toString())
                    .put("sdk_ver", QuabezoAudioTools.GetSdkVer())
                // The caller receives the full AUTH reply, not just its body.
                sendCommand(DtIotQuabezoCmd.AUTH.cmd, body, callback, requireProtocolConnected = false)
            }

            override fun onException(code: String, msg: String) {
                QuabezoTraceUtils.i(NAME, "[authDevice] fail(getRandom) sn=$sn code=$code msg=$msg")
                callback.onException(code, msg)
            }
        }
        QuabezoTraceUtils.i(NAME, "[getRandom] start sn=$sn")
        sendCommand(
            DtIotQuabezoCmd.GET_RANDOM.cmd,
            JSONObject().put("corp_id", corpId),
            object: Callback<JSONObject> {
                override fun onSuccess(msg: JSONObject) {
                    val random = msg.optJSONObject("body")
                        ?.optString("random")
                        .orEmpty()
                    QuabezoTraceUtils.i(NAME, "[getRandom] success sn=$sn random=$random")
                    onRandom.onSuccess(random)
                }

                override fun onException(code: String, msg: String) {
                    QuabezoTraceUtils.i(NAME, "[getRandom] failed sn=$sn code=$code msg=$msg")
                    onRandom.onException(code, msg)
                }

            },
            requireProtocolConnected = false
        )
    }
    /**
     * Allowed without a session; buildActiveDeviceBody throws NumberFormatException if devId is
     * not an integer string.
     */
    fun activeDevice(devId: String, activeCode: String,corpId: String, time: Long, locale: String?, callback: Callback<JSONObject>) {
        sendCommand(
            cmd = DtIotQuabezoCmd.ACTIVE_DEVICE.cmd,
            body = buildActiveDeviceBody(devId, activeCode, corpId, time, locale),
            callback = callback,
            requireProtocolConnected = false
        )
    }

    /**
     * 获取设备激活信息。
     */
    fun getActiveInfo(callback: Callback<JSONObject>) {
        // bodyCallback hands the caller only the reply's "body" object.
        sendCommand(
            cmd = DtIotQuabezoCmd.GET_ACTIVE_INFO.cmd,
            body = JSONObject(),
            callback = bodyCallback("getActiveInfo", callback),
            requireProtocolConnected = false,
        )
    }
    /**
     * 获取设备信息。
     */
    fun getDeviceInfo(callback: Callback<JSONObject>) {
        sendCommand(
            cmd = DtIotQuabezoCmd.GET_DEVICE_INFO.cmd,
            body = JSONObject(),
            callback = bodyCallback("getDeviceInfo", callback),
            requireProtocolConnected = false
        )
    }
    /**
     * 获取当前激活语种 (action=get, key=i18n)。
     */
    fun getI18n(callback: Callback<JSONObject>) {
        // Uses the default requireProtocolConnected = true, so it fails with "1012" before
        // connectDevice succeeds.
        sendCommand(
            cmd = DtIotQuabezoCmd.AUDIO_RECORD_OPT.cmd,
            body = buildGetI18nBody(),
            callback = bodyCallback("getI18n", callback),
        )
    }
    /**
     * 开启热点，附带当前网络的国家码。
     */
    fun openAp(type: Int, callback: Callback<JSONObject>) {
        // The network country code comes from TelephonyManager; devices without telephony throw
        // UnsupportedOperationException, which becomes null and then "unknown" in buildOpenApBody.
        sendCommand(
            cmd = DtIotQuabezoCmd.OPEN_AP.cmd,
            body = buildOpenApBody(type, (ConnectionEnv.context()?.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)
                ?.let {
                    try {
                        it.networkCountryIso
                    } catch (e: UnsupportedOperationException) {
                        null
                    }
                }),
            callback = callback
        )
    }

    /**
     * 关闭热点
     */
    fun closeAp(callback: Callback<JSONObject>) {
        // Requires a connected session, unlike resetDevice and disconnectDevice.
        sendCommand(
            cmd = DtIotQuabezoCmd.CLOSE_AP.cmd,
            body = JSONObject(),
            callback = callback,
        )
    }
    /**
     * 修改设备语种
     */
    fun setLocale(locale: String, callback: Callback<JSONObject>) {
        sendCommand(
            cmd = DtIotQuabezoCmd.AUDIO_RECORD_OPT.cmd,
            body = buildSetLocaleBody(locale),
            callback = bodyCallback("setLocale", callback),
        )
    }
    /**
     * 重置设备
     */
    fun resetDevice(callback: Callback<JSONObject>) {
        // Allowed without a connected session, as long as BLE is connected.
        sendCommand(
            cmd = DtIotQuabezoCmd.RESET_DEVICE.cmd,
            body = JSONObject(),
            callback = callback,
            requireProtocolConnected = false
        )
    }
    /**
     * 断开设备连接
     */
    fun disconnectDevice(callback: Callback<JSONObject>) {
        // 4G device: no device-side session, so no DISCONNECT command is sent. Mark the local
        // protocol state DISCONNECTED and complete as success.
        if (is4G) {
            // 4G has no device-side session, so only the local state changes.
            updateProtocolState(ConnectionState.Disconnected, "disconnectDevice_4g")
            callback.onSuccess(JSONObject())
            return
        }
        // On failure protocolState is left unchanged and only the caller is told.
        sendCommand(
            cmd = DtIotQuabezoCmd.DISCONNECT_DEVICE.cmd,
            body = JSONObject(),
            callback = object : Callback<JSONObject> {
                override fun onSuccess(msg: JSONObject) {
                    updateProtocolState(ConnectionState.Disconnected, "disconnectDevice_success")
                    callback.onSuccess(msg)
                }

                override fun onException(code: String, msg: String) {
                    callback.onException(code, msg)
                }
            },
            requireProtocolConnected = false
        )
    }
    /**
     * 请求/响应命令
     */
    fun sendCommand(
        cmd: Int,
        body: JSONObject,
        callback: Callback<JSONObject>,
        okCodes: List<Int> = QuabezoSession.DEFAULT_SUCCESS_CODES,
        requireProtocolConnected: Boolean = true,
        ignoreCode: Boolean = false
    ) {
        // 4G device: route through the RPC sender instead of the BLE msgId pipeline.
        if (is4G) {
            // On 4G only the session check applies; okCodes and ignoreCode are not used, and the
            // sender gets the caller's callback directly.
            if (requireProtocolConnected && !getProtocolConnected()) {
                QuabezoTraceUtils.i(NAME, "[sendCommand] 4G sn=$sn cmd=$cmd reject: protocol not connected")
                callback.onException(QuabezoErrors.ERROR_DEVICE_NOT_CONNECTED, "session not connected")
                return
            }
            // A missing RPC sender is reported with the same "1012" code as a missing session.
            val sender = fourGCommandSender
            if (sender == null) {
                QuabezoTraceUtils.i(NAME, "[sendCommand] 4G sn=$sn cmd=$cmd reject: no rpc sender")
                callback.onException(QuabezoErrors.ERROR_DEVICE_NOT_CONNECTED, "session not connected")
                return
            }
            QuabezoTraceUtils.i(NAME, "[sendCommand] 4G sn=$sn cmd=$cmd body=$body")
            sender(cmd, body, callback)
            return
        }
        // 在发送命令的时候进行bleConnect以及协议层的状态检查
        if (!getBleConnected()) {
            QuabezoTraceUtils.i(NAME, "[sendCommand] sn=$sn cmd=$cmd reject: ble not connected")
            callback.onException(QuabezoErrors.ERROR_DEVICE_NOT_CONNECTED, "ble not connected")
            return
        }
        if (requireProtocolConnected && !getProtocolConnected()) {
            QuabezoTraceUtils.i(NAME, "[sendCommand] sn=$sn cmd=$cmd reject: protocol not connected")
            callback.onException(QuabezoErrors.ERROR_DEVICE_NOT_CONNECTED, "session not connected")
            return
        }
        // The caller's JSONObject is changed in place: "did" is added when the runtime device id
        // is not empty.
        val repliesBeforeSend = synchronized(pendingResponses) { replyCount }
        val msgId = QuabezoAudioTools.SendCmdToDevice(cmd, body.apply {
            QNRuntime.deviceId().takeIf { did -> did.isNotEmpty() }?.let { put("did", it) }
        }.toString())
        QuabezoTraceUtils.i(NAME, "[sendCommand] sn=$sn cmd=$cmd msgId=$msgId body=$body")
        // A negative msgId means the native layer did not send; no observer or timeout is set up.
        if (msgId < 0) {
            QuabezoTraceUtils.i(NAME, "[sendCommand] sn=$sn cmd=$cmd send failed(msgId<0)")
            callback.onException("2", "sendCmdToDevice failed")
            return
        }
        // Arms the raw-byte fallback for this CONNECT_DEVICE reply and clears any partial data
        // left from an earlier attempt.
        if (cmd == DtIotQuabezoCmd.CONNECT_DEVICE.cmd) {
            responseDecoder.reset()
            pendingConnectMsgId.set(msgId)
        }
        // Whichever of reply or timeout flips this flag first completes the callback, and the
        // other does nothing, so the callback runs at most once.
        val handled = AtomicBoolean(false)
        // lateinit lets the timeout and the observer refer to each other.
        lateinit var observer: IObserver<Int>
        lateinit var timeoutRunnable: Runnable
        // On timeout the observer is removed, any stored reply is dropped and the caller gets
        // "1102".
        timeoutRunnable = Runnable {
            pendingTimeouts.remove(timeoutRunnable)
            if (handled.compareAndSet(false, true)) {
                QuabezoTraceUtils.i(NAME, "[sendCommand] sn=$sn cmd=$cmd msgId=$msgId timeout")
                replyObservable.unregist(observer)
                synchronized(pendingResponses) { pendingResponses.remove(msgId) }
                clearPendingConnectCommand(cmd, msgId)
                callback.onException("1102", "cmd $cmd timeout")
            }
        }

        // Every stored response wakes every observer, so each one filters for its own msgId before
        // claiming the result.
        observer = object : IObserver<Int> {
            override fun onChange(data: Int?) {
                if (data == null || data != msgId) return
                if (!handled.compareAndSet(false, true)) return
                mainHandler.removeCallbacks(timeoutRunnable)
                pendingTimeouts.remove(timeoutRunnable)
                // processMsgId also unregisters the observer and removes the stored reply.
                val result = processMsgId(data, msgId, this, okCodes, ignoreCode)
                clearPendingConnectCommand(cmd, msgId)
                val payload = result.response
                if (payload != null) {
                    QuabezoTraceUtils.i(NAME, "[sendCommand] sn=$sn cmd=$cmd msgId=$msgId success")
                    callback.onSuccess(payload)
                } else {
                    val errorMessage = result.error ?: "cmd $cmd failed"
                    QuabezoTraceUtils.i(NAME, "[sendCommand] sn=$sn cmd=$cmd msgId=$msgId fail: $errorMessage")
                    callback.onException("2", errorMessage)
                }
            }
        }

        // The card may answer before the observer is registered: a reply stored under this msgId
        // since the send completes the call at once, and handled keeps it to one completion. An
        // older one (a reply nobody took, before msgIds wrapped) is left for the real reply to replace.
        replyObservable.regist(observer)
        // Fixed 10-second timeout for every BLE command.
        pendingTimeouts.add(timeoutRunnable)
        mainHandler.postDelayed(timeoutRunnable, 10_000L)
        if (synchronized(pendingResponses) { pendingResponses.containsKey(msgId) && (replyArrivals[msgId] ?: 0L) > repliesBeforeSend }) observer.onChange(msgId)
    }



    /** Strip pending-connect bookkeeping when the targeted command finishes/times out. */
    private fun clearPendingConnectCommand(cmd: Int, msgId: Int) {
        // compareAndSet clears the marker only if it still points at this request, so a newer
        // CONNECT_DEVICE is not disarmed.
        if (cmd == DtIotQuabezoCmd.CONNECT_DEVICE.cmd) {
            pendingConnectMsgId.compareAndSet(msgId, -1)
        }
    }


    /**
     * Registering the same handler instance twice is allowed; a different handler for an occupied
     * cmd throws IllegalStateException.
     */
    fun registerCommandHandler(cmd: Int, handler: (String) -> Boolean) {
        val previous = commandHandlers.putIfAbsent(cmd, handler)
        if (previous != null && previous !== handler) {
            throw IllegalStateException("Command $cmd already has a handler")
        }
    }

    /**
     * Removes the entry only if it still maps to this exact handler.
     */
    fun unregisterCommandHandler(cmd: Int, handler: (String) -> Boolean) {
        commandHandlers.remove(cmd, handler)
    }

    fun addMessageListener(listener: IotMessageListener) {
        if (!messageListeners.contains(listener)) {
            messageListeners.add(listener)
        }
    }

    fun removeMessageListener(listener: IotMessageListener) {
        messageListeners.remove(listener)
    }

    fun addAudioDiagnosticsListener(listener: QuabezoAudioDiagnosticsListener) {
        // Outside DEBUG mode the listener is silently ignored.
        if (QNRuntime.runningMode != QNRuntime.RunningMode.DEBUG) return
        audioDiagnosticsListeners.addIfAbsent(listener)
    }

    fun removeAudioDiagnosticsListener(listener: QuabezoAudioDiagnosticsListener) {
        audioDiagnosticsListeners.remove(listener)
    }

    /**
     * A new listener is called at once with the current state; a listener that is already
     * registered is neither added again nor replayed.
     */
    fun addStateListener(listener: (ConnectionState) -> Unit) {
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener)
            listener(protocolState)
        }
    }

    fun removeStateListener(listener: (ConnectionState) -> Unit) {
        stateListeners.remove(listener)
    }
    /**
     * Without a BLE connection (4G) transport readiness is taken to be the session state.
     */
    fun getBleConnected(): Boolean = connection?.isConnected ?: getProtocolConnected()
    fun getProtocolConnected(): Boolean = protocolState == ConnectionState.Connected
    fun getProtocolState(): ConnectionState = protocolState

    /**
     * Sends an externally received message down the listener path only, without command handlers
     * or response matching.
     */
    fun dispatchRemoteNotify(cmd: Int, msg: String) {
        dispatchMessage(cmd, msg)
    }
    /**
     * A ConnectFailed state is kept so callers can still see the failure after close.
     */
    fun close() {
        if (protocolState != ConnectionState.ConnectFailed) {
            updateProtocolState(ConnectionState.Disconnected, "close")
        }
        commandHandlers.clear()
        audioDiagnosticsListeners.clear()
        // Cancels every pending command timeout posted by sendCommand and fails the commands
        // still waiting for a reply.
        mainHandler.removeCallbacksAndMessages(null)
        pendingTimeouts.forEach { it.run() }
        pendingConnectMsgId.set(-1)
        lastConnectMsgId.set(-1)
        responseDecoder.reset()
        if (!is4G) QuabezoAudioTools.UnRegistMsgCallback(msgCallback)
    }
    /**
     * Maps transport states onto protocolState; transport Connecting and Connected leave it
     * unchanged, since Connected needs the CONNECT_DEVICE handshake.
     */
    private fun onConnectionStateChanged(state: ConnectionState) {
        atomicState.set(state)
        when (state) {
            ConnectionState.ConnectFailed -> {
                updateProtocolState(ConnectionState.ConnectFailed, "ble_$state")
                synchronized(pendingResponses) { pendingResponses.clear() }
            }
            ConnectionState.Disconnected -> {
                // Tells the native library the BLE link dropped.
                QuabezoAudioTools.notifyEvent(DtIotEvent.BleDisconnect.value, 0)
                if (getProtocolConnected()) {
                    QuabezoTraceUtils.i(NAME, "[onConnectionStateChanged] protocol disconnected by ble state=$state sn=$sn")
                }
                // Disconnected does not overwrite ConnectFailed, so the failure reason survives a
                // later link drop.
                if (protocolState != ConnectionState.ConnectFailed) {
                    updateProtocolState(ConnectionState.Disconnected, "ble_$state")
                }
                // Stored replies are dropped; observers of in-flight commands stay until their
                // timeout.
                synchronized(pendingResponses) { pendingResponses.clear() }
            }
            else -> Unit
        }
    }
    /**
     * Example for the stream summary: 150 packets with the 150th arriving 3012 ms after the last
     * report log count=150 intervalMs=3012 and reset the counter; earlier packets only increment
     * it.
     */
    private fun onMsgCallback(cmd: Int, status: Int, msg: String) {
        if (cmd == DtIotQuabezoCmd.STREAM_PACKET_SEND.cmd) {
            audioDiagnosticsListeners.forEach { it.onStreamPacket(msg) }
            val now = SystemClock.elapsedRealtime()
            val streamSummary = synchronized(streamLock) {
                streamPacketCount++
                val interval = (now - lastStreamReportMs)
                if (interval >= 3000) {
                    val count = streamPacketCount
                    streamPacketCount = 0
                    lastStreamReportMs = now
                    count to interval
                } else {
                    return@synchronized null
                }
            }
            streamSummary?.let {
                QuabezoTraceUtils.i(NAME, "[streamPacketSummary] sn=$sn cmd=${DtIotQuabezoCmd.STREAM_PACKET_SEND.cmd} count=${it.first} intervalMs=${it.second}")
            }
        } else if (cmd != DtIotQuabezoCmd.FILE_BLOCK_SEND.cmd || QuabezoTraceUtils.enableTransferTrace()) {
            QuabezoTraceUtils.i(NAME, "[onMsgCallback] sn=$sn cmd=$cmd magic=$status msg=$msg")
        }
        // A registered handler that returns true ends processing here; false lets the message
        // continue to dispatch or response matching.
        val handler = commandHandlers[cmd]
        if (handler != null && handler(msg)) {
            return
        }
        // Stream packets and anything not flagged with MAGIC_RESP go to message listeners;
        // MAGIC_RESP messages are stored as command replies.
        if (cmd == DtIotQuabezoCmd.STREAM_PACKET_SEND.cmd || QuabezoAudioTools.MAGIC_RESP != status) {
            dispatchMessage(cmd, msg)
        } else {
            addToBleRspMsgMap(msg, cmd, false)
        }
    }
    /**
     * Does nothing unless a CONNECT_DEVICE request is pending; bytes are decoded and only a reply
     * with the expected msgId is used.
     */
    private fun routeConnectResponseFallback(data: ByteArray) {
        val expectedMsgId = pendingConnectMsgId.get()
        if (expectedMsgId == -1) return
        val response = responseDecoder.append(data).firstOrNull { it.msgId == expectedMsgId } ?: return
        // compareAndSet makes only one caller claim the reply, even if chunks race.
        if (!pendingConnectMsgId.compareAndSet(expectedMsgId, -1)) return
        // Records the msgId so addToBleRspMsgMap drops the native copy of this reply once.
        lastConnectMsgId.set(response.msgId)
        QuabezoTraceUtils.i(NAME, "[connectResponseFallback] sn=$sn msgId=${response.msgId}")
        // force = true skips that duplicate check for this fallback copy.
        addToBleRspMsgMap(response.message, DtIotQuabezoCmd.CONNECT_DEVICE.cmd, true)
    }

    /** 结构化命令结果：成功携带 [response]，失败携带 [error]。 */
    private data class CommandResult(val response: JSONObject?, val error: String?)

    /**
     * Rules for the reply: missing or empty text, an unparsable message or a missing body all
     * fail. A body without "code" succeeds, and a code in okCodes, or any code when ignoreCode is
     * set, returns the full JSON. Any other code fails, e.g. body {"code":5,"message":"busy"} with
     * 5 not in okCodes gives "deviceCode=5 msg=busy body=...".
     */
    private fun processMsgId(msgId: Int, expectMsgId: Int, observer: IObserver<Int>, okCodes: List<Int>, ignoreCode: Boolean): CommandResult {
        if (msgId > expectMsgId) {
            replyObservable.unregist(observer)
            synchronized(pendingResponses) { pendingResponses.remove(msgId) }
            return CommandResult(response = null, error = "response msgId $msgId > expect $expectMsgId")
        }
        /**
         * The reply is read first; the observer and the stored entry are then removed whatever the
         * outcome.
         */
        val msg = synchronized(pendingResponses) { pendingResponses[msgId] }
        replyObservable.unregist(observer)
        synchronized(pendingResponses) { pendingResponses.remove(msgId) }
        if (msg.isNullOrEmpty()) return CommandResult(response = null, error = "response empty")
        QuabezoTraceUtils.i(NAME, "[processMsgId] sn=$sn recv msgId=$msgId msg=$msg")
        return try {
            val json = JSONObject(msg)
            val body = json.optJSONObject("body") ?: return CommandResult(response = null, error = "body is null")
            if (!body.has("code")) return CommandResult(response = json, error = null)
            val deviceCode = body.optInt("code")
            if (ignoreCode || deviceCode in okCodes) {
                // Accepted code, or the caller opted out of code validation.
                return CommandResult(response = json, error = null)
            }
            // Business-code mismatch → treat as failure and surface deviceCode + server msg from body.
            val reason = body.optString("msg").ifEmpty {
                body.optString("message").ifEmpty {
                    body.optString("reason")
                }
            }
            val tail = if (reason.isEmpty()) "" else " msg=$reason"
            CommandResult(response = null, error = "deviceCode=$deviceCode$tail body=$body")
        } catch (e: JSONException) {
            QuabezoTraceUtils.i(NAME,"[processMsgId] parse error: ${e.message}")
            CommandResult(response = null, error = "parse error: ${e.message}")
        }
    }
    /**
     * Setting the same state again does nothing; listeners run synchronously on the caller's
     * thread.
     */
    private fun updateProtocolState(newState: ConnectionState, reason: String) {
        if (protocolState == newState) return
        QuabezoTraceUtils.i(NAME, "[updateProtocolState] sn=$sn $protocolState->$newState reason=$reason")
        protocolState = newState
        stateListeners.forEach { it.invoke(newState) }
    }
    /**
     * The parsed body is null when the text is empty, is not JSON or has no "body" object; the raw
     * text is always passed along.
     */
    private fun dispatchMessage(cmd: Int, msg: String) {
        val body = try {
            if (msg.isEmpty()) null else JSONObject(msg).optJSONObject("body")
        } catch (e: JSONException) {
            null
        }
        val message = IotMessage(cmd = cmd, body = body, raw = msg)
        messageListeners.forEach { it.onMessage(message) }
    }
    /**
     * Stores a reply under its JSON msgId and publishes that id to waiting observers; force skips
     * the CONNECT_DEVICE duplicate check.
     */
    private fun addToBleRspMsgMap(msg: String?, cmd: Int, force: Boolean = false) {
        // File block and stream packet messages are never treated as replies.
        if (cmd == DtIotQuabezoCmd.FILE_BLOCK_SEND.cmd || cmd == DtIotQuabezoCmd.STREAM_PACKET_SEND.cmd) return
        msg?.takeIf { it.isNotEmpty() }?.let { content ->
            val json = try {
                JSONObject(content)
            } catch (e: JSONException) {
                QuabezoTraceUtils.i(NAME, "[addToBleRspMsgMap] ${e.message}")
                return
            }
            // Messages without a msgId cannot be matched to any request and are dropped.
            if (!json.has("msgId")) return
            val msgId = json.optInt("msgId")
            // When the fallback already delivered this CONNECT_DEVICE msgId, the native copy is
            // dropped and the marker is reset to -1, so only one copy is suppressed.
            if (!force && cmd == DtIotQuabezoCmd.CONNECT_DEVICE.cmd && lastConnectMsgId.compareAndSet(msgId, -1)) {
                QuabezoTraceUtils.i(NAME, "[addToBleRspMsgMap] ignore duplicated native cmd307 msgId=$msgId")
                return
            }
            // The reply must be stored before the msgId is published, because the observer reads
            // it from pendingResponses.
            synchronized(pendingResponses) {
                pendingResponses[msgId] = content
                replyArrivals[msgId] = ++replyCount
            }
            replyObservable.set(msgId)
            // Caps the map: above 100 entries the oldest half goes, e.g. 101 entries lose 50 and
            // keep 51.
            synchronized(pendingResponses) {
                if (pendingResponses.size > 100) {
                    val removeCount = pendingResponses.size / 2
                    var removed = 0
                    val iterator = pendingResponses.entries.iterator()
                    while (iterator.hasNext() && removed < removeCount) {
                        iterator.next()
                        iterator.remove()
                        removed++
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Only native log lines containing one of these texts, ignoring case, reach diagnostics
         * listeners.
         */
        private val logKeywords = listOf(
            "FsyncV2", 
            "AudioUtils",
            "[decode]",
            "[DBG-UPLINK]", "[upstream]", "[pcm-cb]",
            "decode opus",
            "nb_samples", "Invalid frame", "magic",
            "[parseRealOpus]"
        )
        /** 保证原生音频初始化仅成功执行一次（进程级）；失败时允许重试；仅传输设备会走到这里。 */
        @JvmStatic
        private val nativeInitialized = AtomicBoolean(false)

        private fun ensureNativeInit() {
            // compareAndSet lets only one caller attempt init at a time and skips it after
            // success.
            if (!nativeInitialized.compareAndSet(false, true)) return
            val did = QNRuntime.deviceId()
            // Without a context the record path is empty, and realVoicePath falls back to the same
            // value.
            val base = ConnectionEnv.context()?.let { QuabezoLocalFileRepository.recordAudioDir(it).absolutePath }.orEmpty()
            val initConfig = JSONObject().apply {
                put("did", did)
                put("recordAudioPath", base)
                put("realVoicePath", ConnectionEnv.context()?.let { QuabezoLocalFileRepository.realVoiceDir(it).absolutePath } ?: base)
                put("modelPath", JSONObject.NULL)
            }.toString()
            val ret = QuabezoAudioTools.InitConfig(initConfig)
            // These two flags are applied whatever InitConfig returns.
            QuabezoAudioTools.setChatStreamAsrEnabled(false)
            QuabezoAudioTools.setChatStreamPcmCallbackEnabled(true)
            // A negative result clears the flag so the next BLE instance retries init.
            if (ret < 0) {
                QuabezoTraceUtils.i("QuabezoProtocol", "[ensureNativeInit] InitConfig failed ret: $ret")
                nativeInitialized.set(false)
            }
        }

        fun buildGetI18nBody(): JSONObject {
            return JSONObject()
                .put("action", "get")
                .put("key", "i18n")
        }

        fun buildOpenApBody(type: Int, networkCountryIso: String?): JSONObject {
            // An absent or non-ISO-3166 country code is sent as "unknown".
            val countryCode = networkCountryIso?.uppercase()?.takeIf { it in Locale.getISOCountries() } ?: "unknown"
            return JSONObject()
                .put("type", type)
                .put("countryCode", countryCode)
        }

        /**
         * The same AUDIO_RECORD_OPT command as getI18n, but with a one-entry params array setting
         * key "i18n".
         */
        fun buildSetLocaleBody(locale: String): JSONObject {
            return JSONObject()
                .put("action", "set")
                .put("params", JSONArray().put(
                    JSONObject().put("key", "i18n").put("val", locale)
                ))
        }

        /**
         * devId is sent as a number, so a non-numeric devId throws NumberFormatException; locale
         * is left out when null or empty.
         */
        fun buildActiveDeviceBody(
            devId: String,
            activeCode: String,
            corpId: String,
            time: Long,
            locale: String?,
        ): JSONObject {
            return JSONObject()
                .put("devId", devId.toInt())
                .put("activeCode", activeCode)
                .put("corpId", corpId)
                .put("time", time)
                .let { body ->
                    if (locale.isNullOrEmpty()) body else body.put("locale", locale)
                }
        }
    }

    /**
     * Passes only the reply's "body" object to the caller; a reply without one fails with code "2"
     * and "<label> body is null".
     */
    private fun bodyCallback(label: String, callback: Callback<JSONObject>): Callback<JSONObject> = object : Callback<JSONObject> {
        override fun onSuccess(msg: JSONObject) {
            msg.optJSONObject("body")?.let(callback::onSuccess)
                ?: callback.onException("2", "$label body is null")
        }

        override fun onException(code: String, msg: String) {
            callback.onException(code, msg)
        }
    }
}
