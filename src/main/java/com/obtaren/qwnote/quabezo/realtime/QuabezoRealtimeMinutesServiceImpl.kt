/*
 * Provides realtime minutes sessions for Quabezo devices on top of a shared RealtimeMinutesService,
 * which holds at most one current session. A connected device goes through createSessionChecked
 * and createSession, which build a QuabezoRealtimeMinutesSession and launch it. A cellular-bound
 * device instead has an RTC translate task created by taskGateway, and open4GBoundSession wraps
 * the returned receipt in a session. As a Quabezo session and unbind listener, the service follows
 * the active device's recording status. For glasses it replaces or finishes the current minutes
 * session, and when a device keeps recording outside any minutes session it keeps that record
 * alive on the server through a RestoredRecordTask driven by a single-thread scheduler. All
 * mutable state is read and written while holding this instance's monitor, except the volatile
 * fields.
 */
package com.obtaren.qwnote.quabezo.realtime

import android.content.Context
import android.os.SystemClock
import com.alibaba.qwen.minicore.statistics.QNStatistics
import com.obtaren.qwnote.base.api.QNRuntime
import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.quabezo.Quabezo
import com.obtaren.qwnote.quabezo.QuabezoDeviceType
import com.obtaren.qwnote.quabezo.QuabezoIds
import com.obtaren.qwnote.quabezo.QuabezoRecordingStatus
import com.obtaren.qwnote.quabezo.QuabezoSession
import com.obtaren.qwnote.quabezo.QuabezoSessionListener
import com.obtaren.qwnote.quabezo.QuabezoUnbindListener
import com.obtaren.qwnote.quabezo.RecordingStatusListener
import com.obtaren.qwnote.quabezo.location.AmapQuabezoLocationClient
import com.obtaren.qwnote.quabezo.location.QuabezoLocationClient
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.QueryRecordTaskRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.UpdateRecordTaskRequestModel
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import com.obtaren.qwnote.paas.record.MoziRealtimeMinutesBackend
import com.obtaren.qwnote.paas.record.RealtimeAudioSource
import com.obtaren.qwnote.paas.record.RealtimeMinutesEndType
import com.obtaren.qwnote.paas.record.RealtimeMinutesRequest
import com.obtaren.qwnote.paas.record.RealtimeMinutesService
import com.obtaren.qwnote.paas.record.RealtimeMinutesSession
import com.obtaren.qwnote.paas.record.RealtimeMinutesState
import com.obtaren.qwnote.paas.record.RealtimeMinutesStateListener
import com.obtaren.qwnote.paas.record.RtcTranslateTaskDescriptor
import com.obtaren.qwnote.paas.record.RtcTranslateTaskRealtimeMinutesBackend
import com.obtaren.qwnote.paas.record.dalvevex.DalveVexRuntimeInfo
import com.obtaren.qwnote.rpc.RpcHelper
import org.json.JSONArray
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Quabezo 实时会议纪要服务默认实现。
 *
 * 可通过 [taskGateway] 等构造参数注入其它网关实现。
 */
class QuabezoRealtimeMinutesServiceImpl internal constructor(
    private val quabezo: Quabezo,
    private val sessionManager: RealtimeMinutesService,
    internal val taskGateway: QuabezoRealtimeTaskGateway,
    private val recordTaskGateway: QuabezoRecordTaskGateway = RpcQuabezoRecordTaskGateway(),
    private val fileTitleGateway: QuabezoRealtimeFileTitleGateway = RpcQuabezoRealtimeFileTitleGateway(),
    internal val backend: RtcTranslateTaskRealtimeMinutesBackend = MoziRealtimeMinutesBackend(),
    internal val injectedLanguageGateway: QuabezoRealtimeLanguageGateway? = null,
    private val observeServerPush: Boolean = true,
    private val locationClient: QuabezoLocationClient? = null,
    private val restoredRecordScheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "QuabezoRestoredRecordTask").apply { isDaemon = true }
    },
) : QuabezoRealtimeMinutesService, QuabezoSessionListener, QuabezoUnbindListener {

    // Builds the default RPC task gateway. A location client is created from the context only when
    // the runtime environment is not overseas; otherwise sessions get a null location client.
    constructor(
        context: Context,
        quabezo: Quabezo,
        sessionManager: RealtimeMinutesService,
    ) : this(
        quabezo = quabezo,
        sessionManager = sessionManager,
        taskGateway = RpcQuabezoRealtimeTaskGateway(),
        locationClient = if (QNRuntime.environment.isOverseas) {
            null
        } else {
            AmapQuabezoLocationClient(context = context)
        },
    )

    // Variant with no context, so no location client is passed and sessions created here never get
    // one.
    constructor(
        quabezo: Quabezo,
        sessionManager: RealtimeMinutesService,
    ) : this(
        quabezo = quabezo,
        sessionManager = sessionManager,
        taskGateway = RpcQuabezoRealtimeTaskGateway(),
    )

    // Set once by release and never cleared. It is volatile because createFor4GBoundDevice reads
    // it without taking the monitor.
    @Volatile
    private var closed: Boolean = false

    // The device session last reported to onActiveSessionChanged. Callbacks compare it by identity
    // (===) to drop events from a device object that is no longer active.
    @Volatile
    private var activeSession: QuabezoSession? = null
    // Kept so the exact listener instance can be removed from the previous device when the active
    // device changes or on release.
    private var recordingStatusListener: RecordingStatusListener? = null
    // At most one device recording being kept alive outside a minutes session. While it is
    // non-null, startRestoredRecordTask refuses to start another.
    private var restoredTask: RestoredRecordTask? = null

    // Attached to every QuabezoRealtimeMinutesSession created here. When such a session ends as
    // FAILED for a reason other than disconnection, and the device still reports the same
    // recording, that recording is taken over as a restored task. Example: session fid 42 fails,
    // device status fid "42" with audioStatus "recording", so a restored task for fid 42 starts in
    // state 0.
    private val stateListener = object : RealtimeMinutesStateListener {
        override fun onStateChanged(session: RealtimeMinutesSession, state: RealtimeMinutesState) {
            if (state != RealtimeMinutesState.ENDED) {
                return
            }
            // Removed before any check, so each session triggers this at most once whichever
            // return path follows.
            session.removeStateListener(this)
            // Normal, cancelled and disconnected endings stop here; the disconnection code is the
            // same one createSessionChecked reports for an unconnected device.
            if (session.endType != RealtimeMinutesEndType.FAILED || session.errorCode == QUABEZO_REALTIME_ERROR_DEVICE_DISCONNECTED) {
                return
            }
            // Sessions of the 4G-bound type fail this cast, so they never lead to a takeover.
            val quabezoSession = session as? QuabezoRealtimeMinutesSession ?: return
            synchronized(this@QuabezoRealtimeMinutesServiceImpl) {
                val device = quabezoSession.quabezoSession
                // Drops the event if the service was released, the active device object changed,
                // or its protocol link is down.
                if (closed || activeSession !== device || !device.protocolConnected) {
                    return
                }
                // If the manager already holds a different session, such as a replacement, the
                // recording belongs to it and is not taken over.
                val current = currentSession()
                if (current != null && current !== quabezoSession) {
                    return
                }
                val recordingStatus = device.deviceStatus()?.recordingStatus ?: return
                // A non-numeric fid gives null, which never equals the session fid, so no takeover
                // happens.
                val restoredFid = recordingStatus.fid.toLongOrNull()
                if (restoredFid != null && restoredFid == quabezoSession.fid) {
                    startRestoredRecordTask(device, recordingStatus)
                }
            }
        }
    }

    // Registration happens at construction; release is the only place both listeners are removed.
    init {
        quabezo.addSessionListener(this)
        quabezo.addUnbindListener(this)
    }

    // The wrapper reports one statistics event for this attempt before forwarding to the caller;
    // the checks themselves run under the monitor.
    override fun create(
        quabezoSession: QuabezoSession,
        request: RealtimeMinutesRequest,
        callback: QNCallback<RealtimeMinutesSession>,
    ) {
        val resultCallback = CreateResultCallback(this, quabezoSession, request, callback)
        createSessionChecked(quabezoSession, request, resultCallback)
    }

    // Runs without the monitor. It validates, resolves the account from the bound device list,
    // builds audio and language attributes, asks taskGateway for an RTC translate task, and then
    // opens a session from the receipt on the gateway's callback thread.
    override fun createFor4GBoundDevice(
        quabezoSession: QuabezoSession,
        request: RealtimeMinutesRequest,
        callback: QNCallback<RealtimeMinutesSession>,
    ) {
        val resultCallback = CreateResultCallback(this, quabezoSession, request, callback)
        val deviceId = quabezoSession.deviceId
        QuabezoTraceUtils.i(
            TAG,
            "[4G][createFor4GBoundDevice] start deviceId=$deviceId title=${request.title.ifBlank { "<default>" }}",
        )
        if (closed) {
            resultCallback.onException(
                QNError(ERROR_SERVICE_CLOSED, "Quabezo realtime minutes service is closed"),
            )
            return
        }
        // Busy when a Quabezo session exists, or when the manager is recording some session that
        // currentSession filters out.
        if (currentSession() != null || sessionManager.isRecording) {
            resultCallback.onException(
                QNError(ERROR_SESSION_BUSY, "another realtime minutes session is active"),
            )
            return
        }
        // The session's deviceId wins; the request's deviceId is used only when the session's is
        // blank.
        val requestDeviceId = deviceId.ifBlank { request.deviceId }
        if (requestDeviceId.isBlank()) {
            resultCallback.onException(QNError(ERROR_INVALID_DEVICE_ID, "4G deviceId is invalid"))
            return
        }
        // Account identity always comes from the bound device list and overwrites the request's
        // fields. It needs accountType of at least 0 and a non-blank accountId.
        val boundDeviceInfo = quabezo.getBoundDevicesSync()
            .firstOrNull { QuabezoIds.matches(it.devId, requestDeviceId) }
        val accountType = boundDeviceInfo?.accountType
        val accountId = boundDeviceInfo?.accountId
        if (accountType == null || accountType < 0 || accountId.isNullOrBlank()) {
            resultCallback.onException(
                QNError(ERROR_INVALID_DEVICE_ID, "device account identity is invalid"),
            )
            return
        }
        val requestWithDevice = request.copy(
            deviceId = requestDeviceId,
            accountType = accountType,
            accountId = accountId,
        )
        // Checked after the account lookup. For example "12345" gives 12345L and passes, while "0"
        // or "abc" fail with the invalid id code.
        val deviceIdLong = requestDeviceId.toLongOrNull()
        if (deviceIdLong == null || deviceIdLong <= 0L) {
            resultCallback.onException(QNError(ERROR_INVALID_DEVICE_ID, "4G deviceId is invalid"))
            return
        }
        // Serialised once and reused for both the target languages and the language hints
        // attributes. For example, a list of en and ja becomes the JSON text ["en","ja"].
        val targetLanguagesJson = JSONArray().apply {
            requestWithDevice.targetLanguages.forEach { put(it) }
        }.toString()
        // Fixed audio defaults; scene falls back to DEFAULT_TRANSLATE_SCENE and source language to
        // DEFAULT_SOURCE_LANGUAGE when blank.
        val attributes = linkedMapOf(
            ATTRIBUTE_AUDIO_FORMAT to ATTRIBUTE_AUDIO_FORMAT_OPUS,
            ATTRIBUTE_AUDIO_SAMPLE_RATE to ATTRIBUTE_AUDIO_SAMPLE_RATE_16K,
            ATTRIBUTE_AUDIO_SPEAKER_COUNT to ATTRIBUTE_AUDIO_SPEAKER_COUNT_1,
            ATTRIBUTE_AUDIO_PROTOCOL to ATTRIBUTE_AUDIO_PROTOCOL_V5,
            ATTRIBUTE_SCENE to requestWithDevice.scene.ifBlank { DEFAULT_TRANSLATE_SCENE },
            ATTRIBUTE_SOURCE_LANGUAGE to
                requestWithDevice.sourceLanguage.ifBlank { DEFAULT_SOURCE_LANGUAGE },
            ATTRIBUTE_TARGET_LANGUAGES to targetLanguagesJson,
            ATTRIBUTE_LANGUAGE_HINTS to targetLanguagesJson,
        )
        // Caller attributes are applied last, so a request entry with the same key, such as scene,
        // replaces the default.
        attributes.putAll(requestWithDevice.attributes)
        taskGateway.createTask(
            CreateRtcTranslateTaskRequestModel().apply {
                this.deviceId = deviceIdLong
                hardwareEdition = quabezoSession.hardwareEdition
                this.accountType = requestWithDevice.accountType
                this.accountId = requestWithDevice.accountId
                requestId = RpcHelper.buildRequestId()
                this.attributes = attributes
                // Sends the value of DalveVexRuntimeInfo.owtSdkVersion() under the selector key.
                deviceSpecAttributes = mapOf(
                    "owt_version_attribute_selector" to DalveVexRuntimeInfo.owtSdkVersion(),
                )
            },
            object : QNCallback<QuabezoRealtimeTaskReceipt> {
                override fun onSuccess(value: QuabezoRealtimeTaskReceipt) {
                    QuabezoTraceUtils.i(
                        TAG,
                        "[4G][createFor4GBoundDevice] createRtcTranslateTask success taskId=${value.taskId} " +
                            "confId=${value.confId}"
                    )
                    // Continues on whatever thread the gateway calls back on; open4GBoundSession
                    // takes no lock.
                    open4GBoundSession(quabezoSession, requestWithDevice, value, resultCallback)
                }

                override fun onException(error: QNError) {
                    QuabezoTraceUtils.i(
                        TAG,
                        "[4G][createFor4GBoundDevice] createRtcTranslateTask failed code=${error.code} msg=${error.reason}"
                    )
                    // The gateway's error is passed on unchanged, so the statistics record its
                    // code.
                    resultCallback.onException(error)
                }
            },
        )
    }

    // An unbound sn that matches the restored task's device drops that task, failing any waiting
    // create. The current session is finished only if it is a QuabezoRealtimeMinutesSession on the
    // same sn; 4G-bound sessions are left alone.
    @Synchronized
    override fun onDeviceUnbinding(sn: String) {
        val restored = restoredTask
        if (restored?.device?.sn?.let { QuabezoIds.matchesSn(sn, it) } == true) {
            clearRestoredTask()
        }
        val realtimeSession = currentSession() as? QuabezoRealtimeMinutesSession ?: return
        if (QuabezoIds.matchesSn(sn, realtimeSession.quabezoSession.sn)) {
            realtimeSession.finish()
        }
    }

    // Every caller already holds the service monitor. The field is cleared first so that a running
    // check or update completion sees a stale task and stops; the finish callback is nulled so it
    // fires at most once.
    private fun clearRestoredTask() {
        val restored = restoredTask ?: return
        restoredTask = null
        // cancel(false) does not interrupt a check already running; that check re-tests
        // restoredTask identity and returns.
        restored.future?.cancel(false)
        restored.finishCallback?.onException(
            QNError(ERROR_SESSION_BUSY, "restored device recording changed"),
        )
        restored.finishCallback = null
    }

    // Checks run in order: closed, protocol connected, OTA, then busy. When a restored task exists
    // for this exact device object, creation waits for the handover instead. Its keepalive is
    // cancelled and the request parks as finishCallback; completeUpdate runs it after an
    // outstanding update returns, or it runs at once if none is outstanding. On success it
    // re-enters this method, which finds restoredTask null and creates normally; the monitor is
    // reentrant, so the recursion does not deadlock.
    @Synchronized
    private fun createSessionChecked(
        boundDevice: QuabezoSession,
        request: RealtimeMinutesRequest,
        callback: QNCallback<RealtimeMinutesSession>,
    ) {
        QuabezoTraceUtils.i(
            TAG,
            "[create] start deviceId=${boundDevice.deviceId} requestDeviceId=${request.deviceId} " +
                "protocolConnected=${boundDevice.protocolConnected} otaActive=${boundDevice.otaActive}",
        )
        if (closed) {
            QuabezoTraceUtils.e(
                TAG,
                "[create] failed deviceId=${boundDevice.deviceId} code=$ERROR_SERVICE_CLOSED " +
                    "message=Quabezo realtime minutes service is closed",
            )
            callback.onException(
                QNError(ERROR_SERVICE_CLOSED, "Quabezo realtime minutes service is closed"),
            )
            return
        }
        if (!boundDevice.protocolConnected) {
            QuabezoTraceUtils.e(
                TAG,
                "[create] failed deviceId=${boundDevice.deviceId} code=quabezo_realtime_disconnected message=A1 is not connected",
            )
            callback.onException(
                QNError(QUABEZO_REALTIME_ERROR_DEVICE_DISCONNECTED, "A1 is not connected"),
            )
            return
        }
        if (boundDevice.otaActive) {
            QuabezoTraceUtils.e(
                TAG,
                "[create] failed deviceId=${boundDevice.deviceId} code=$ERROR_QUABEZO_BUSY message=A1 is running OTA",
            )
            callback.onException(
                QNError(ERROR_QUABEZO_BUSY, "A1 is running OTA"),
            )
            return
        }
        // The idle condition: no Quabezo session, and the manager is not recording.
        if (currentSession() == null && !sessionManager.isRecording) {
            val restored = restoredTask
            // Identity comparison, so a new QuabezoSession object for the same hardware does not
            // match.
            if (restored != null && restored.device === boundDevice) {
                // Only one create may wait on a handover; a second caller is rejected as busy.
                if (restored.finishCallback != null) {
                    callback.onException(
                        QNError(ERROR_SESSION_BUSY, "recording takeover is pending"),
                    )
                    return
                }
                val finishCallback = object : QNCallback<Unit> {
                    override fun onSuccess(value: Unit) {
                        createSessionChecked(boundDevice, request, callback)
                    }

                    override fun onException(error: QNError) {
                        callback.onException(error)
                    }
                }
                restored.future?.cancel(false)
                restored.finishCallback = finishCallback
                // No update is in flight, so the handover resolves synchronously. An ended
                // recording (state 2) is reported as busy; otherwise creation proceeds.
                if (!restored.updating) {
                    restored.finishCallback = null
                    if (restoredTask === restored) {
                        restoredTask = null
                    }
                    if (restored.state == 2) {
                        finishCallback.onException(
                            QNError(ERROR_SESSION_BUSY, "restored device recording ended"),
                        )
                    } else {
                        finishCallback.onSuccess(Unit)
                    }
                }
                return
            }
            // Glasses never reuse an existing RTC task, and call recording follows the device's
            // isInCall flag at this moment.
            createSession(
                boundDevice = boundDevice,
                request = request,
                callback = callback,
                reuseExistingRtcTask = boundDevice.deviceType != QuabezoDeviceType.GLASSES,
                callRecording = boundDevice.isInCall(),
                replacedSession = null,
            )
            return
        }
        QuabezoTraceUtils.e(
            TAG,
            "[create] failed deviceId=${boundDevice.deviceId} code=$ERROR_SESSION_BUSY " +
                "message=another realtime minutes session is active",
        )
        callback.onException(
            QNError(ERROR_SESSION_BUSY, "another realtime minutes session is active"),
        )
    }

    // Copies the receipt into a descriptor flagged as 4G, and the manager's factory builds a
    // Quabezo4GBoundRealtimeMinutesSession. A null result means the manager refused because another
    // session is active; a throwable becomes ERROR_SESSION_CREATE_FAILED with its message, or an
    // empty reason. No stateListener is attached, so a failed 4G session never becomes a restored
    // task.
    private fun open4GBoundSession(
        device: QuabezoSession,
        request: RealtimeMinutesRequest,
        receipt: QuabezoRealtimeTaskReceipt,
        callback: QNCallback<RealtimeMinutesSession>,
    ) {
        val deviceId = device.deviceId
        // Only the lengths of the token and config are logged, not their contents.
        QuabezoTraceUtils.i(
            TAG,
            "[4G][joinConf] open4GBoundSession taskId=${receipt.taskId} confId=${receipt.confId} " +
                "confStartTime=${receipt.confStartTime} confToken.len=${receipt.confToken.length} " +
                "confConfig.len=${receipt.confConfig.length} keepAlivePeriodSecond=${receipt.keepAlivePeriodSecond} " +
                "deviceId=$deviceId requestSourceLanguage=${request.sourceLanguage} " +
                "requestTargetLanguages=${request.targetLanguages} requestScene='${request.scene}' " +
                "next=sessionManager.createSession → backend.createSession → MoziBackendSession.start → " +
                "joinRtcTranslateTask → confEngine.joinConf",
        )
        val taskDescriptor = RtcTranslateTaskDescriptor(
            taskId = receipt.taskId,
            confId = receipt.confId,
            confStartTime = receipt.confStartTime,
            keepAlivePeriodSecond = receipt.keepAlivePeriodSecond,
            confToken = receipt.confToken,
            confConfig = receipt.confConfig,
            is4GDevice = true,
            dalveVexAccessInfo = receipt.dalveVexAccessInfo,
        )
        val session = try {
            sessionManager.createSession(request) { context ->
                Quabezo4GBoundRealtimeMinutesSession(
                    sessionId = context.sessionId,
                    request = context.request,
                    backend = backend,
                    rtcTranslateTask = taskDescriptor,
                    quabezoSession = device,
                    taskGateway = taskGateway,
                    recordTaskGateway = recordTaskGateway,
                )
            }
        } catch (throwable: Throwable) {
            QuabezoTraceUtils.i(
                TAG,
                "[4G][createFor4GBoundDevice] open4GBoundSession exception msg=${throwable.message}",
            )
            callback.onException(
                QNError(ERROR_SESSION_CREATE_FAILED, throwable.message.orEmpty()),
            )
            return
        }
        if (session != null) {
            callback.onSuccess(session)
        } else {
            callback.onException(
                QNError(ERROR_SESSION_BUSY, "another realtime minutes session is active"),
            )
        }
    }

    // Shared path for new and replacement sessions. Account identity and device type come from the
    // bound device list, with type defaulting to OTHER, and audio is always EXTERNAL_PCM. With
    // replacedSession null the manager creates a new session; otherwise replaceSession swaps it
    // in, and the new session gets the old one's fid as holdRecordFid.
    private fun createSession(
        boundDevice: QuabezoSession,
        request: RealtimeMinutesRequest,
        callback: QNCallback<RealtimeMinutesSession>,
        reuseExistingRtcTask: Boolean,
        callRecording: Boolean,
        replacedSession: QuabezoRealtimeMinutesSession?,
    ) {
        QuabezoTraceUtils.i(
            TAG,
            "[dingtalk][A1] QuabezoRealtimeMinutesServiceImpl.createSession enter (dingtalk A1 realtime minutes) " +
                "deviceId=${boundDevice.deviceId} sn=${boundDevice.sn} accountType=${request.accountType} " +
                "accountId=${request.accountId} title=${request.title.ifBlank { "<default>" }} " +
                "attributes.size=${request.attributes.size}",
        )
        val boundDeviceInfo = quabezo.getBoundDevicesSync()
            .firstOrNull { QuabezoIds.matches(it.devId, boundDevice.deviceId) }
        val deviceType = boundDeviceInfo?.type ?: QuabezoDeviceType.OTHER
        val accountType = boundDeviceInfo?.accountType
        val accountId = boundDeviceInfo?.accountId
        if (accountType == null || accountType < 0 || accountId.isNullOrBlank()) {
            callback.onException(
                QNError(ERROR_INVALID_DEVICE_ID, "device account identity is invalid"),
            )
            return
        }
        val requestWithDevice = request.copy(
            deviceId = boundDevice.deviceId,
            accountType = accountType,
            accountId = accountId,
            audioSource = RealtimeAudioSource.EXTERNAL_PCM,
        )
        val session = if (replacedSession == null) {
            sessionManager.createSession(requestWithDevice) { context ->
                QuabezoRealtimeMinutesSession(
                    sessionId = context.sessionId,
                    request = context.request,
                    quabezoSession = boundDevice,
                    backend = backend,
                    taskGateway = taskGateway,
                    recordTaskGateway = recordTaskGateway,
                    fileTitleGateway = fileTitleGateway,
                    languageGateway = injectedLanguageGateway,
                    observeServerPush = observeServerPush,
                    locationClient = locationClient,
                    deviceType = deviceType,
                    reuseExistingRtcTask = reuseExistingRtcTask,
                    callRecording = callRecording,
                    holdRecordFid = replacedSession?.fid,
                )
            }
        } else {
            sessionManager.replaceSession(
                current = replacedSession,
                request = requestWithDevice,
            ) { context ->
                QuabezoRealtimeMinutesSession(
                    sessionId = context.sessionId,
                    request = context.request,
                    quabezoSession = boundDevice,
                    backend = backend,
                    taskGateway = taskGateway,
                    recordTaskGateway = recordTaskGateway,
                    fileTitleGateway = fileTitleGateway,
                    languageGateway = injectedLanguageGateway,
                    observeServerPush = observeServerPush,
                    locationClient = locationClient,
                    deviceType = deviceType,
                    reuseExistingRtcTask = reuseExistingRtcTask,
                    callRecording = callRecording,
                    holdRecordFid = replacedSession.fid,
                )
            }
        }
        if (session == null) {
            // A null result means the manager held or took another session.
            QuabezoTraceUtils.i(
                TAG,
                "[dingtalk][A1] QuabezoRealtimeMinutesServiceImpl.createSession failed reason=session_busy " +
                    "deviceId=${boundDevice.deviceId}",
            )
            callback.onException(
                QNError(ERROR_SESSION_BUSY, "another realtime minutes session is active"),
            )
            return
        }
        QuabezoTraceUtils.i(
            TAG,
            "[dingtalk][A1] QuabezoRealtimeMinutesServiceImpl.createSession success " +
                "deviceId=${boundDevice.deviceId} sessionId=${session.sessionId}",
        )
        // The old session is finished locally only after its replacement exists. Then the takeover
        // listener is attached before launch, which reports through the callback.
        replacedSession?.finishLocally()
        session.addStateListener(stateListener)
        session.launch(callback)
    }

    // Only Quabezo session types are exposed; any other session in the manager appears as null.
    override val session: RealtimeMinutesSession? get() = currentSession()

    // Ignored after release or when the same object is reported again. Any real change drops the
    // restored task and moves the recording status listener from the old device to the new one.
    @Synchronized
    override fun onActiveSessionChanged(session: QuabezoSession?) {
        if (closed) {
            return
        }
        val previous = activeSession
        if (previous === session) {
            return
        }
        clearRestoredTask()
        val listener = recordingStatusListener
        if (listener != null) {
            previous?.removeRecordingStatusListener(listener)
        }
        recordingStatusListener = null
        activeSession = session
        val current = currentSession() as? QuabezoRealtimeMinutesSession
        // When the previous device object had the same sn as the current minutes session's device,
        // that session is told its device object went away, whatever the new device is, including
        // null.
        if (previous != null && current != null && QuabezoIds.matchesSn(previous.sn, current.quabezoSession.sn)) {
            current.onDeviceDisconnected(previous)
        }
        if (session != null) {
            // The listener captures this exact session object, so onRecordingStatus can reject
            // late events after a switch by identity.
            val statusListener = RecordingStatusListener { status ->
                onRecordingStatus(session, status)
            }
            recordingStatusListener = statusListener
            session.addRecordingStatusListener(statusListener)
        }
    }

    // Idempotent. shutdownNow stops the scheduler for good, and the closed flag keeps any later
    // code path from scheduling on it. Listeners are removed before the current session is
    // cancelled.
    @Synchronized
    override fun release() {
        if (closed) {
            return
        }
        closed = true
        clearRestoredTask()
        restoredRecordScheduler.shutdownNow()
        quabezo.removeSessionListener(this)
        quabezo.removeUnbindListener(this)
        recordingStatusListener?.let { listener -> activeSession?.removeRecordingStatusListener(listener) }
        recordingStatusListener = null
        activeSession = null
        currentSession()?.cancel()
    }

    // Two parts run under the monitor. The first keeps the restored task's server state in line
    // with the device. The second, for glasses only, reconciles the current minutes session with
    // the device's fid and may start a restored task on "unhold".
    private fun onRecordingStatus(session: QuabezoSession, status: QuabezoRecordingStatus) {
        synchronized(this) {
            if (closed || activeSession !== session || !session.protocolConnected) {
                return
            }
            val restored = restoredTask
            if (restored != null) {
                // Only positive numeric fids count. A blank fid takes the else branch, where it
                // differs from restored.fid, so only "idle" can act. Example: fid "" with
                // audioStatus "idle" gives state 2, while fid "" with "recording" gives no change.
                val fid = status.fid.toLongOrNull()?.takeIf { it > 0L }
                // A different fid starting, either by action "start" or by an empty action with an
                // active audioStatus, means the device moved to a new recording, so the task is
                // dropped.
                if (fid != null && fid != restored.fid) {
                    if (status.action == "start" || (status.action.isEmpty() && status.audioStatus in
                            listOf("recording", "rec_streaming", "paused", "pause"))
                    ) {
                        clearRestoredTask()
                    }
                } else {
                    // Order matters: "idle" ends the task whatever the fid, "stop" ends it only
                    // with a matching fid, and a mismatched fid otherwise changes nothing.
                    val nextState = when {
                        status.audioStatus == "idle" -> 2
                        status.action == "stop" && fid == restored.fid -> 2
                        fid != restored.fid -> null
                        status.action == "hold" || status.audioStatus in listOf("paused", "pause", "hold") -> 5
                        status.audioStatus in listOf("recording", "rec_streaming") -> 0
                        else -> null
                    }
                    // Only real transitions are sent. pendingUpdate makes an in-flight update be
                    // followed by another, because pushRecordUpdate returns while updating.
                    // scheduleCheck then cancels the keepalive unless the new state is 0.
                    if (nextState != null && nextState != restored.state) {
                        restored.state = nextState
                        restored.pendingUpdate = true
                        restored.pushRecordUpdate()
                        restored.scheduleCheck()
                    }
                }
            }
            // A current session without a positive fid returns here, which also skips the "unhold"
            // handling below. Same fid means nothing to do; another fid with action "start"
            // replaces the session.
            if (session.deviceType == QuabezoDeviceType.GLASSES) {
                val fid = status.fid.toLongOrNull()?.takeIf { it > 0L }
                val current = currentSession() as? QuabezoRealtimeMinutesSession
                if (current != null && current.quabezoSession === session) {
                    if (current.fid <= 0L) {
                        return
                    }
                    if (fid != null && fid == current.fid) {
                        return
                    }
                    if (fid != null && status.action == "start") {
                        replaceRecording(current)
                        return
                    }
                    // A call recording whose device now reports another active fid with an empty,
                    // "unhold" or "resume" action is finished.
                    if (fid != null &&
                        current.isCallRecording &&
                        status.audioStatus in listOf("recording", "rec_streaming", "paused", "pause") &&
                        status.action in listOf("", "unhold", "resume")
                    ) {
                        current.finish(false)
                    }
                }
                if (status.action == "unhold") {
                    startRestoredRecordTask(session, status)
                }
            }
        }
    }

    // Every caller holds the monitor. It needs a positive fid, no existing restored task, an
    // active audioStatus, bound device info with a non-blank account and non-negative type, and a
    // positive numeric deviceId. The first update is sent immediately with the default 10 s
    // keepalive, and a server query then supplies the real period.
    private fun startRestoredRecordTask(session: QuabezoSession, status: QuabezoRecordingStatus) {
        val fid = status.fid.toLongOrNull()?.takeIf { it > 0L } ?: return
        if (restoredTask != null ||
            status.audioStatus !in listOf("recording", "rec_streaming", "paused", "pause")
        ) {
            return
        }
        val boundDevice = quabezo.getBoundDevicesSync()
            .firstOrNull { QuabezoIds.matches(it.devId, session.deviceId) }
            ?: return
        val sessionAccountId = boundDevice.accountId
        val sessionAccountType = boundDevice.accountType
        val deviceId = session.deviceId.toLongOrNull()?.takeIf { it > 0L } ?: return
        if (sessionAccountId.isBlank() || sessionAccountType < 0) {
            return
        }
        val restored = RestoredRecordTask(
            device = session,
            deviceId = deviceId,
            fid = fid,
            accountType = sessionAccountType,
            accountId = sessionAccountId,
        )
        restoredTask = restored
        // Paused statuses start in state 5, which pauses the keepalive until a later status
        // returns the task to 0.
        restored.state = if (status.audioStatus in listOf("paused", "pause")) 5 else 0
        restored.pushRecordUpdate()
        restored.scheduleCheck()
        recordTaskGateway.queryTask(
            QueryRecordTaskRequestModel().apply {
                accountType = restored.accountType
                accountId = restored.accountId
                this.deviceId = restored.deviceId
                this.fid = restored.fid
                requestId = RpcHelper.buildRequestId()
            },
            object : QNCallback<QuabezoRecordTaskSnapshot> {
                override fun onSuccess(value: QuabezoRecordTaskSnapshot) {
                    synchronized(this@QuabezoRealtimeMinutesServiceImpl) {
                        // A late query result is ignored if the task was replaced or a create is
                        // waiting on the handover.
                        if (restoredTask !== restored || restored.finishCallback != null) {
                            return
                        }
                        // A non-positive period from the server falls back to 10 seconds; a failed
                        // query leaves the default in place.
                        restored.keepAlivePeriodSeconds =
                            value.keepAlivePeriodSecond.takeIf { it > 0L } ?: 10L
                        restored.scheduleCheck()
                    }
                }

                override fun onException(error: QNError) = Unit
            },
        )
    }

    // Runs only while the session is still current and connected. The new request keeps the old
    // one but clears title, target languages and scene, forces call recording and never reuses the
    // RTC task. Success needs no action; on failure the old session is finished locally and the
    // error is logged.
    @Synchronized
    private fun replaceRecording(session: QuabezoRealtimeMinutesSession) {
        if (closed || currentSession() !== session || !session.quabezoSession.protocolConnected) {
            return
        }
        val request = session.request.copy(
            title = "",
            targetLanguages = emptyList(),
            scene = "",
        )
        createSession(
            boundDevice = session.quabezoSession,
            request = request,
            callback = object : QNCallback<RealtimeMinutesSession> {
                override fun onSuccess(value: RealtimeMinutesSession) = Unit

                override fun onException(error: QNError) {
                    session.finishLocally()
                    QuabezoTraceUtils.w(
                        TAG,
                        "recording replacement failed code=",
                        error.code,
                        " reason=",
                        error.reason,
                    )
                }
            },
            reuseExistingRtcTask = false,
            callRecording = true,
            replacedSession = session,
        )
    }

    // Filters the manager's session to the two Quabezo types; anything else counts as no session
    // here.
    private fun currentSession(): RealtimeMinutesSession? {
        val session = sessionManager.session
        return when (session) {
            is QuabezoRealtimeMinutesSession,
            is Quabezo4GBoundRealtimeMinutesSession,
            -> session

            else -> null
        }
    }

    // An inner class, so it can read restoredTask and the scheduler. Every field changes under the
    // service monitor, and the check restoredTask !== this makes a replaced instance inert.
    private inner class RestoredRecordTask(
        val device: QuabezoSession,
        val deviceId: Long,
        val fid: Long,
        val accountType: Int,
        val accountId: String,
    ) {
        // 0: 录制中，5: 暂停，2: 已结束
        var state: Int = 0
        /**
         * True while an update request is outstanding, so at most one is in flight.
         */
        var updating: Boolean = false
        /**
         * Set when the state changed after the last request was built; completeUpdate then sends
         * another.
         */
        var pendingUpdate: Boolean = false
        /**
         * The current keepalive, replaced on every scheduleCheck.
         */
        var future: ScheduledFuture<*>? = null
        /**
         * A create waiting for the handover. While it is set, the keepalive and query results are
         * suspended.
         */
        var finishCallback: QNCallback<Unit>? = null
        /**
         * Defaults to 10 until the server query returns a positive value.
         */
        var keepAlivePeriodSeconds: Long = 10L

        /**
         * Runs only while recording (state 0); otherwise it just cancels. The fixed delay means a
         * 10 s period first fires after 10 s, then 10 s after each run ends. Each run resends the
         * state if the device is connected, and otherwise drops the task.
         */
        fun scheduleCheck() {
            future?.cancel(false)
            if (restoredTask !== this || finishCallback != null || state != 0) {
                return
            }
            future = restoredRecordScheduler.scheduleWithFixedDelay(
                {
                    synchronized(this@QuabezoRealtimeMinutesServiceImpl) {
                        if (restoredTask !== this || finishCallback != null || state != 0) {
                            return@scheduleWithFixedDelay
                        }
                        if (device.protocolConnected) {
                            pushRecordUpdate()
                        } else {
                            clearRestoredTask()
                        }
                    }
                },
                keepAlivePeriodSeconds,
                keepAlivePeriodSeconds,
                TimeUnit.SECONDS,
            )
        }

        /**
         * The state is snapshotted as requestedState so completion knows what was sent even if
         * state changed meanwhile. The duration comes from the device at send time.
         */
        fun pushRecordUpdate() {
            if (restoredTask !== this || updating) {
                return
            }
            updating = true
            pendingUpdate = false
            val requestedState = state
            recordTaskGateway.updateTask(
                UpdateRecordTaskRequestModel().apply {
                    accountType = this@RestoredRecordTask.accountType
                    accountId = this@RestoredRecordTask.accountId
                    deviceId = this@RestoredRecordTask.deviceId
                    fid = this@RestoredRecordTask.fid
                    state = requestedState
                    stateCode = 0
                    timestamp = System.currentTimeMillis()
                    requestId = RpcHelper.buildRequestId()
                    updateParams = mapOf(
                        "realtime_asr" to "false",
                        "duration" to device.recordingDurationMs().toString(),
                    )
                },
                object : QNCallback<Unit> {
                    override fun onSuccess(value: Unit) {
                        completeUpdate(requestedState)
                    }

                    // A failure is only logged and completes like a success, so a waiting create
                    // is never left parked.
                    override fun onException(error: QNError) {
                        QuabezoTraceUtils.w(
                            TAG,
                            "restored RecordTask update failed fid=",
                            fid,
                            " code=",
                            error.code,
                        )
                        completeUpdate(requestedState)
                    }
                },
            )
        }

        /**
         * Order: clear updating, stop if stale, resend if the state changed, then resolve a
         * waiting create by removing the task and failing on state 2 or succeeding otherwise.
         * Example: 0 is sent, the device stops, and the state becomes 2 with pendingUpdate set; 2
         * is resent and its completion clears the task.
         */
        private fun completeUpdate(requestedState: Int) {
            synchronized(this@QuabezoRealtimeMinutesServiceImpl) {
                updating = false
                if (restoredTask !== this) {
                    return
                }
                if (pendingUpdate) {
                    pushRecordUpdate()
                    return
                }
                val callback = finishCallback
                if (callback != null) {
                    finishCallback = null
                    if (restoredTask === this) {
                        restoredTask = null
                    }
                    if (state == 2) {
                        callback.onException(
                            QNError(ERROR_SESSION_BUSY, "restored device recording ended"),
                        )
                    } else {
                        callback.onSuccess(Unit)
                    }
                } else if (requestedState == 2) {
                    clearRestoredTask()
                }
            }
        }
    }

    // Reports exactly one statistics event per create attempt; the device type is resolved from
    // the bound device list when the wrapper is built.
    private class CreateResultCallback(
        private val impl: QuabezoRealtimeMinutesServiceImpl,
        private val quabezoSession: QuabezoSession,
        request: RealtimeMinutesRequest,
        private val callback: QNCallback<RealtimeMinutesSession>,
    ) : QNCallback<RealtimeMinutesSession>, RealtimeMinutesStateListener {
        /**
         * elapsedRealtime is monotonic, so timeCost is unaffected by wall-clock changes.
         */
        private val startTimeMs: Long = SystemClock.elapsedRealtime()
        /**
         * Guards the single report when an exception and a state change both arrive.
         */
        private val completed = AtomicBoolean(false)
        private val deviceType: QuabezoDeviceType

        init {
            val deviceId = quabezoSession.deviceId.ifBlank { request.deviceId }
            deviceType = impl.quabezo.getBoundDevicesSync()
                .firstOrNull { QuabezoIds.matches(it.devId, deviceId) }
                ?.type ?: QuabezoDeviceType.OTHER
        }

        /**
         * The state is evaluated right away in case the session is already RUNNING or ENDED before
         * the listener was added.
         */
        override fun onSuccess(value: RealtimeMinutesSession) {
            value.addStateListener(this)
            onStateChanged(value, value.state)
            callback.onSuccess(value)
        }

        override fun onException(error: QNError) {
            reportCreateResult(error.code, success = false)
            callback.onException(error)
        }

        /**
         * RUNNING reports success and ENDED reports failure with the session's errorCode; other
         * states wait.
         */
        override fun onStateChanged(session: RealtimeMinutesSession, state: RealtimeMinutesState) {
            if (state != RealtimeMinutesState.RUNNING && state != RealtimeMinutesState.ENDED) {
                return
            }
            session.removeStateListener(this)
            reportCreateResult(session.errorCode, success = state == RealtimeMinutesState.RUNNING)
        }

        private fun reportCreateResult(errorCode: String, success: Boolean) {
            if (!completed.compareAndSet(false, true)) {
                return
            }
            val elapsedMs = SystemClock.elapsedRealtime() - startTimeMs
            // Reflects the device's recording status when the report is made, not when creation
            // started.
            val recordingStatus = quabezoSession.deviceStatus()?.recordingStatus?.audioStatus
            val deviceRecording = recordingStatus == "recording" || recordingStatus == "rec_streaming"
            QNStatistics.commit(
                "minutes",
                "create_realtime_minutes",
                mapOf(
                    "success" to if (success) "1" else "0",
                    "errorCode" to if (success) "" else errorCode,
                    "quabezoDeviceType" to deviceType.name,
                    "deviceRecordingActive" to if (deviceRecording) "1" else "0",
                ),
                mapOf("timeCost" to elapsedMs.toDouble()),
            )
        }
    }

    // Attribute keys and default values sent with RTC task creation, plus the error codes carried
    // in QNError.code.
    private companion object {
        const val TAG = "QuabezoRealtimeService"

        const val ENABLE_A1_4G_ADAPTER = true

        const val ATTRIBUTE_FID = "fid"

        const val ATTRIBUTE_AUDIO_FORMAT = "Format"
        const val ATTRIBUTE_AUDIO_FORMAT_OPUS = "opus"
        const val ATTRIBUTE_AUDIO_SAMPLE_RATE = "SampleRate"
        const val ATTRIBUTE_AUDIO_SAMPLE_RATE_16K = "16000"
        const val ATTRIBUTE_AUDIO_SPEAKER_COUNT = "SpeakerCount"
        const val ATTRIBUTE_AUDIO_SPEAKER_COUNT_1 = "1"
        const val ATTRIBUTE_AUDIO_PROTOCOL = "Protocol"
        const val ATTRIBUTE_AUDIO_PROTOCOL_V5 = "5"
        const val ATTRIBUTE_SCENE = "scene"
        const val ATTRIBUTE_SOURCE_LANGUAGE = "sourceLanguage"
        const val ATTRIBUTE_TARGET_LANGUAGES = "targetLanguages"
        const val ATTRIBUTE_LANGUAGE_HINTS = "LanguageHints"
        const val DEFAULT_TRANSLATE_SCENE = "Transcription"
        const val DEFAULT_SOURCE_LANGUAGE = "auto"

        /**
         * Error codes returned to callers; ERROR_SESSION_BUSY also covers handovers that end with
         * the device recording finished.
         */
        const val ERROR_QUABEZO_BUSY = "quabezo_realtime_device_busy"
        const val ERROR_INVALID_DEVICE_ID = "quabezo_realtime_invalid_device_id"
        const val ERROR_SERVICE_CLOSED = "quabezo_realtime_service_closed"
        const val ERROR_SESSION_BUSY = "quabezo_realtime_session_busy"
        const val ERROR_SESSION_CREATE_FAILED = "quabezo_realtime_session_create_failed"
    }
}
