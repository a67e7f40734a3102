/*
 * Binds a realtime-minutes session to a 4G recording device that records on its own, while this
 * class drives a translation backend session and mirrors the device into local state. init creates
 * and starts the backend session, subscribes to device recording status and replays the current
 * one, seeds incognito, registers the note push listener, starts keep-alive and queries language
 * capabilities. Device status pushes flow through onRecordingStatusChanged, which keeps a timing
 * baseline (elapsedBaseMs, baselineWallMs, pausedElapsedMs) and the record fid that note and
 * incognito requests need. Local pause/resume open a grace window in which contradicting pushes
 * are dropped. finish, cancel and fail share one atomic flag, so only the first runs teardown.
 * Async incognito and voice broadcast results carry sequence numbers so stale callbacks are
 * discarded.
 */
package com.obtaren.qwnote.quabezo.realtime

import android.os.Handler
import android.os.Looper
import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.quabezo.QuabezoRecordingStatus
import com.obtaren.qwnote.quabezo.QuabezoSession
import com.obtaren.qwnote.quabezo.RecordingStatusListener
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.QueryRecordTaskRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.UpdateRecordTaskRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_note.models.DeleteNoteRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_note.models.QueryNoteListRequestModel
import com.obtaren.qwnote.quabezo.sync.QuabezoEventPushDispatcher
import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import com.obtaren.qwnote.paas.record.FlashTranscriptSyncHandler
import com.obtaren.qwnote.paas.record.RealtimeAudioFormat
import com.obtaren.qwnote.paas.record.RealtimeAudioSource
import com.obtaren.qwnote.paas.record.RealtimeMinutesAudioFile
import com.obtaren.qwnote.paas.record.RealtimeMinutesBackendSession
import com.obtaren.qwnote.paas.record.RealtimeMinutesEndType
import com.obtaren.qwnote.paas.record.RealtimeMinutesIncognitoListener
import com.obtaren.qwnote.paas.record.RealtimeMinutesMark
import com.obtaren.qwnote.paas.record.RealtimeMinutesNoteListener
import com.obtaren.qwnote.paas.record.RealtimeMinutesRequest
import com.obtaren.qwnote.paas.record.RealtimeMinutesResult
import com.obtaren.qwnote.paas.record.RealtimeMinutesSession
import com.obtaren.qwnote.paas.record.RealtimeMinutesSettingCallback
import com.obtaren.qwnote.paas.record.RealtimeMinutesState
import com.obtaren.qwnote.paas.record.RealtimeMinutesStateListener
import com.obtaren.qwnote.paas.record.RealtimeMinutesTitleListener
import com.obtaren.qwnote.paas.record.RealtimeMinutesTranscriptListener
import com.obtaren.qwnote.paas.record.RealtimeMinutesVoiceBroadcastListener
import com.obtaren.qwnote.paas.record.RealtimeTranscript
import com.obtaren.qwnote.paas.record.RealtimeTranslationCapabilities
import com.obtaren.qwnote.paas.record.RealtimeTranslationConfig
import com.obtaren.qwnote.paas.record.RealtimeTranslationMode
import com.obtaren.qwnote.paas.record.RealtimeVoiceBroadcastOptionsCallback
import com.obtaren.qwnote.paas.record.RtcTranslateTaskDescriptor
import com.obtaren.qwnote.paas.record.RtcTranslateTaskRealtimeMinutesBackend
import com.obtaren.qwnote.rpc.RpcHelper
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Each gateway parameter defaults to an RPC-backed implementation; the session also registers
 * itself as a recording status listener on quabezoSession, so it receives device pushes until
 * teardown removes it.
 */
internal class Quabezo4GBoundRealtimeMinutesSession(
    override val sessionId: String,
    override val request: RealtimeMinutesRequest,
    private val backend: RtcTranslateTaskRealtimeMinutesBackend,
    internal val rtcTranslateTask: RtcTranslateTaskDescriptor,
    override val quabezoSession: QuabezoSession,
    private val taskGateway: QuabezoRealtimeTaskGateway = RpcQuabezoRealtimeTaskGateway(),
    private val languageGateway: QuabezoRealtimeLanguageGateway = RpcQuabezoRealtimeLanguageGateway(),
    override val markGateway: QuabezoRealtimeMarkGateway = RpcQuabezoRealtimeMarkGateway(),
    private val recordTaskGateway: QuabezoRecordTaskGateway = RpcQuabezoRecordTaskGateway(),
) : RealtimeMinutesSessionNotes(), RecordingStatusListener {
    /**
     * Assigned once in init, before the current device status is replayed, so pause, resume,
     * teardown and every voice broadcast path find it set.
     */
    private val backendSession: RealtimeMinutesBackendSession

    /**
     * Most operations require RUNNING; endSession is the place in this class that sets ENDED, and
     * it never leaves that value.
     */
    override val state: RealtimeMinutesState
        get() = _state

    @Volatile
    internal var _state = RealtimeMinutesState.IDLE

    /**
     * Records the highest-ordered IncognitoSource applied so far; applyIncognitoState compares by
     * enum order and ignores updates from a lower-ordered source.
     */
    @Volatile
    private var incognitoSource = IncognitoSource.NONE

    /** 隐私状态请求序号，用于丢弃过期的查询/更新结果。 */
    private val incognitoRequestSeq = AtomicInteger()
    /**
     * Written under synchronized(this) by finish, cancel, fail and endSession so the end type and
     * state change together.
     */
    override val endType: RealtimeMinutesEndType?
        get() = _endType

    @Volatile
    private var _endType: RealtimeMinutesEndType? = null
    override val audioFile: RealtimeMinutesAudioFile?
        get() = null
    override val result: RealtimeMinutesResult?
        get() = null

    override val taskId: Long
        get() = _taskId

    /**
     * Starts from the rtc translate task descriptor; updateTranslation and keepAliveTick refuse to
     * send anything while it is 0 or below.
     */
    @Volatile
    internal var _taskId = rtcTranslateTask.taskId
    override val taskUuid: String
        get() = _taskUuid

    @Volatile
    internal var _taskUuid = rtcTranslateTask.taskUuid
    override val confId: String
        get() = _confId

    @Volatile
    internal var _confId = rtcTranslateTask.confId
    /**
     * Note and incognito requests parse this as a positive Long and fail when it is not;
     * translation task updates read request.deviceId instead.
     */
    val deviceId: String
        get() = quabezoSession.deviceId
    /**
     * writeAudio ignores its input, so the session reports fixed zero counters for sent, dropped
     * and buffered bytes.
     */
    override val sentBytes: Long
        get() = 0L
    override val droppedBytes: Long
        get() = 0L
    override val bufferedBytes: Int
        get() = 0
    /**
     * Incognito is always offered here; whether it can be changed depends on setIncognitoSettings
     * finding a record fid and a numeric device id.
     */
    override val supportsIncognitoMode: Boolean
        get() = true

    override val incognitoTranscriptRetained: Boolean
        get() = _incognitoTranscriptRetained

    @Volatile
    private var _incognitoTranscriptRetained = false
    override val supportsVoiceBroadcast: Boolean
        get() = backendSession.supportsVoiceBroadcast

    override val translationConfig: RealtimeTranslationConfig
        get() = _translationConfig

    /**
     * Initial mode depends only on whether the request has targets: targetLanguages ["en"] gives
     * REALTIME with the request's source language, an empty list gives OFF.
     */
    @Volatile
    internal var _translationConfig = RealtimeTranslationConfig(
        if (request.targetLanguages.isEmpty()) RealtimeTranslationMode.OFF else RealtimeTranslationMode.REALTIME,
        request.sourceLanguage,
        request.targetLanguages,
    )

    /** 翻译结果缺少模式且当前配置为 OFF 时使用的翻译模式。 */
    @Volatile
    internal var lastTranslationMode: RealtimeTranslationMode =
        _translationConfig.mode.takeIf { it != RealtimeTranslationMode.OFF } ?: RealtimeTranslationMode.REALTIME

    /** 批注推送监听：构造时注册，会话结束时注销。 */
    private val noteEventListener = NotePushHandler(this)

    /**
     * Set by registerNoteEventListener and cleared by whichever teardown method runs, so the
     * dispatcher listener is removed at most once.
     */
    @Volatile
    private var noteListenerRegistered = false
    override val isPaused: Boolean
        get() = _paused

    /**
     * Written by local pause/resume, by device status pushes and by endSession, which clears it.
     */
    @Volatile
    internal var _paused: Boolean = false
    override val title: String
        get() = _title

    @Volatile
    private var _title: String = request.title
    override val errorCode: String
        get() = _errorCode

    /**
     * Set only by fail, together with the error message, before the end type is recorded.
     */
    @Volatile
    internal var _errorCode: String = ""
    override val errorMessage: String
        get() = _errorMessage

    @Volatile
    internal var _errorMessage: String = ""
    /**
     * Stays null until queryLanguageCapabilities succeeds; each read builds a fresh public
     * capabilities object by mapping every language list.
     */
    override val translationCapabilities: RealtimeTranslationCapabilities?
        get() = languageCapabilities?.let { snapshot ->
            RealtimeTranslationCapabilities(
                defaultSourceLanguage = snapshot.defaultSourceLanguage,
                sourceLanguages = snapshot.sourceLanguages.map(QuabezoRealtimeLanguage::toPublicLanguage),
                targetLanguages = snapshot.targetLanguages.map(QuabezoRealtimeLanguage::toPublicLanguage),
                bidirectionalLanguages = snapshot.bidirectionalLanguages.map(QuabezoRealtimeLanguage::toPublicLanguage),
                unavailableMessage = snapshot.unavailableMessage,
            )
        }

    override val incognitoMode: Boolean
        get() = _incognitoMode

    @Volatile
    private var _incognitoMode: Boolean = false
    override val voiceBroadcastEnabled: Boolean
        get() = _voiceBroadcastEnabled

    /**
     * Confirmed broadcast state; updateVoiceBroadcast changes it after the backend answers, and a
     * failed enable forces it back to false.
     */
    @Volatile
    private var _voiceBroadcastEnabled: Boolean = false
    /**
     * Incremented under synchronized(this) for every request actually sent to the backend; a
     * callback whose sequence no longer matches is dropped.
     */
    private var voiceBroadcastSeq: Int = 0
    /**
     * Requested target state of the latest broadcast request, compared with the confirmed flag to
     * skip redundant requests.
     */
    internal var voiceBroadcastPending: Boolean = false
    /**
     * Set when a device pause turns broadcast off so the next device recording push can turn it
     * back on; a user disable clears it.
     */
    private var voiceBroadcastSuspended: Boolean = false
    /**
     * Returns a copy taken under the map lock, ordered by when each identity key was first
     * inserted.
     */
    override val transcripts: List<RealtimeTranscript>
        get() = synchronized(transcriptsByIdentity) { transcriptsByIdentity.values.toList() }
    /**
     * Keys come from transcriptKey; a later partial result with the same key replaces the value
     * but keeps the entry's original position in the LinkedHashMap.
     */
    private val transcriptsByIdentity: LinkedHashMap<String, RealtimeTranscript> = linkedMapOf()

    @Volatile
    private var languageCapabilities: QuabezoRealtimeLanguageCapabilities? = null

    /** 最近一次设备上报的录音时长，作为计时基线。 */
    @Volatile private var elapsedBaseMs = 0L

    /** 基线设定的挂钟时刻，用于在两次推送间推算经过时长。 */
    @Volatile private var baselineWallMs = 0L

    /** 暂停/继续时累计的 elapsed；resume 后从该值的基础上继续累加。 */
    @Volatile private var pausedElapsedMs = 0L

    /** 是否已有设备计时基线。 */
    @Volatile internal var hasBaseline = false

    /** 当前录音 fid，用于查询/创建批注及查询隐私状态。 */
    @Volatile private var recordFid = 0L

    /** 是否已触发过首次批注查询。 */
    private val notesQueried = AtomicBoolean(false)

    /**
     * All delayed work (keep-alive ticks, baseline retries, the transcript warning) is posted to
     * the main looper, and stopKeepAlive removes it from the same handler.
     */
    internal val handler = Handler(Looper.getMainLooper())
    /**
     * The period comes in seconds: 30 becomes 30_000 ms, while 0 or a negative value makes init
     * skip keep-alive entirely.
     */
    internal val keepAliveIntervalMs: Long = rtcTranslateTask.keepAlivePeriodSecond * 1000L
    /**
     * Caps the first tick delay: with a 30 s period the first tick comes after 5 s, with a 3 s
     * period after 3 s.
     */
    private val keepAliveFirstDelayMaxMs: Long = 5_000L
    /**
     * Holds the most recently posted tick so stopKeepAlive can remove it; scheduleKeepAlive
     * overwrites it each time.
     */
    private var keepAliveRunnable: Runnable? = null

    @Volatile internal var keepAliveRunning = false

    /**
     * sendStopCommand checks and sets this, so a second call only logs and sends nothing.
     */
    @Volatile private var stopSent = false
    /**
     * finish, cancel and fail compareAndSet this from false to true, so only the first caller
     * proceeds with teardown.
     */
    private val finished = AtomicBoolean(false)

    /**
     * Nothing to do here: init has already created and started the backend session.
     */
    override fun start() = Unit

    /**
     * Runs as a non-forced request, so asking for the state that is already confirmed and pending
     * succeeds immediately without a backend call.
     */
    override fun setVoiceBroadcastEnabled(
        enabled: Boolean,
        callback: RealtimeMinutesSettingCallback,
    ) {
        // A user disable clears the suspended flag so a later device resume push will not switch
        // broadcast back on.
        if (!enabled) voiceBroadcastSuspended = false
        setVoiceBroadcastState(enabled = enabled, targetConfig = _translationConfig, callback = callback, force = false)
    }

    /**
     * Sends the requested translation config to the rtc translate task; applying the result is
     * left to UpdateTranslationCallback, which gets the requested config and the cleaned target
     * list.
     */
    override fun updateTranslation(
        config: RealtimeTranslationConfig,
        callback: RealtimeMinutesSettingCallback,
    ) {
        if (_taskId <= 0L) {
            callback.onFailure(QNError(ERROR_NO_TASK, "rtc translate task is not created"))
            return
        }
        // Targets are cleaned before sending: ["en", " ", "en", "ja"] becomes ["en", "ja"], and
        // OFF sends none.
        val targets = if (config.mode == RealtimeTranslationMode.OFF) {
            emptyList()
        } else {
            config.targetLanguages.filter { it.isNotBlank() }.distinct()
        }
        // A non-OFF mode with nothing left after cleaning fails locally before any request.
        if (config.mode != RealtimeTranslationMode.OFF && targets.isEmpty()) {
            callback.onFailure(QNError(ERROR_INVALID_CONFIG, "target language is empty"))
            return
        }
        // A blank source language is sent as null.
        val source = config.sourceLanguage.takeIf { it.isNotBlank() }
        // OFF sends a null target list rather than an empty one.
        val targetTransport = if (config.mode == RealtimeTranslationMode.OFF) null else targets
        // Each mode maps to a fixed scene string; keepAliveTick uses the same mapping.
        val scene = when (config.mode) {
            RealtimeTranslationMode.BIDIRECTIONAL -> "real_time_translation"
            RealtimeTranslationMode.REALTIME -> "simultaneous_interpretation"
            RealtimeTranslationMode.OFF -> "transcription"
        }
        // Unlike the keep-alive update, this request carries no attributes.
        val model = UpdateRtcTranslateTaskRequestModel().apply {
            deviceId = request.deviceId.toLongOrNull()
            hardwareEdition = quabezoSession.hardwareEdition
            accountType = request.accountType
            accountId = request.accountId
            requestId = RpcHelper.buildRequestId()
            rtcTranslateTaskId = _taskId
            sourceLanguage = source
            targetLanguage = targetTransport
            this.scene = scene
            rtcTranslateTts = null
            attributes = null
        }
        taskGateway.updateTask(
            model,
            TranslationUpdateCallback(config, targets, this@Quabezo4GBoundRealtimeMinutesSession, callback),
        )
    }

    /**
     * Requires backend support, a RUNNING session and active translation with targets; this
     * callback takes a code and message rather than a QNError.
     */
    override fun loadVoiceBroadcastOptions(callback: RealtimeVoiceBroadcastOptionsCallback) {
        if (!backendSession.supportsVoiceBroadcast ||
            _state != RealtimeMinutesState.RUNNING ||
            _translationConfig.mode == RealtimeTranslationMode.OFF ||
            _translationConfig.targetLanguages.isEmpty()
        ) {
            callback.onFailure(ERROR_VOICE_BROADCAST_UNAVAILABLE, "voice broadcast requires active translation")
            return
        }
        backendSession.loadVoiceBroadcastOptions(_translationConfig, callback)
    }

    override fun updateVoiceBroadcastSelections(
        selections: Map<String, String>,
        callback: RealtimeMinutesSettingCallback,
    ) {
        // Same four preconditions as loadVoiceBroadcastOptions, checked before the backend is
        // asked to store the selections.
        if (!backendSession.supportsVoiceBroadcast ||
            _state != RealtimeMinutesState.RUNNING ||
            _translationConfig.mode == RealtimeTranslationMode.OFF ||
            _translationConfig.targetLanguages.isEmpty()
        ) {
            callback.onFailure(QNError(ERROR_VOICE_BROADCAST_UNAVAILABLE, "voice broadcast requires active translation"))
            return
        }
        backendSession.updateVoiceBroadcastSelections(
            _translationConfig,
            selections,
            object : RealtimeMinutesSettingCallback {
                override fun onSuccess() {
                    // The session may have ended while the selection request was in flight, so
                    // success is reported as a failure then.
                    if (_state == RealtimeMinutesState.ENDED) {
                        callback.onFailure(QNError(ERROR_VOICE_BROADCAST_UNAVAILABLE, "voice broadcast session has ended"))
                    } else if (_voiceBroadcastEnabled) {
                        // 已开启的播报在音色选择变更后重新强制开启一次。
                        setVoiceBroadcastState(
                            enabled = true,
                            targetConfig = _translationConfig,
                            callback = callback,
                            force = true,
                        )
                    } else {
                        // Broadcast is off, so saved selections take effect the next time it is
                        // enabled.
                        callback.onSuccess()
                    }
                }

                override fun onFailure(error: QNError) = callback.onFailure(error)
            },
        )
    }

    /**
     * Ignored unless RUNNING and not already paused; the listener event is sent right away,
     * without waiting for the device to acknowledge.
     */
    override fun pause() {
        if (_state != RealtimeMinutesState.RUNNING) return
        if (_paused) return
        val now = System.currentTimeMillis()
        // pause 前把当前段 wall 时间累加到 elapsed，再标 paused；
        // accumulateElapsedMs 内部会读 _paused 做合并但此时 _paused=false，保证所有段都被计入。
        accumulateElapsedMs(now, 0L)
        _paused = true
        // Opens the grace window: for the next LOCAL_PAUSE_GRACE_MS, idle pushes and recording
        // pushes that contradict this pause are dropped.
        lastPauseChangeMs = now
        backendSession.pause()
        QuabezoTraceUtils.i(TAG, "[4GBoundSession][4G][deviceRecordCommand] send pause deviceId=$deviceId taskType=RECORD taskId=$_taskId confId=$_confId")
        // The device command goes through quabezoSession.recordOperation, after the backend session
        // has been paused.
        quabezoSession.recordOperation(ACTION_PAUSE, DeviceRecordPauseCallback(this, "pause"))
        stateListeners.forEach { listener -> listener.onPauseChanged(this, true) }
    }

    /**
     * Ignored unless RUNNING and paused. Example: paused at 75_000 ms, resumed at wall time W,
     * elapsed reads 77_000 ms at W + 2_000.
     */
    override fun resume() {
        if (_state != RealtimeMinutesState.RUNNING) return
        if (!_paused) return
        backendSession.resume()
        val now = System.currentTimeMillis()
        // 以暂停时的累计时长为基线重新开始挂钟计数，暂停期间的挂钟时间不计入。
        elapsedBaseMs = pausedElapsedMs
        baselineWallMs = now
        _paused = false
        // Opens the same grace window for the resume, so a late paused push is dropped.
        lastPauseChangeMs = now
        QuabezoTraceUtils.i(TAG, "[4GBoundSession][4G][deviceRecordCommand] send resume deviceId=$deviceId taskType=RECORD taskId=$_taskId confId=$_confId")
        quabezoSession.recordOperation(ACTION_RESUME, DeviceRecordPauseCallback(this, "resume"))
        stateListeners.forEach { listener -> listener.onPauseChanged(this, false) }
    }

    /**
     * Returns 0 outside RUNNING and the frozen value while paused; a timestampMs of 0 or below
     * means the current wall clock.
     */
    override fun currentElapsedDurationMs(timestampMs: Long): Long {
        if (_state != RealtimeMinutesState.RUNNING) return 0L
        if (_paused) return pausedElapsedMs
        val now = if (timestampMs > 0L) timestampMs else System.currentTimeMillis()
        if (!hasBaseline) {
            // 尚无设备计时基线时按 recordStartMs 推算。
            val recordStart = recordStartMs
            // Example: recordStartMs 1_000_000 and now 1_004_500 give 4_500; an unknown start (0)
            // or a clock behind it gives 0.
            return if (recordStart > 0L && now > recordStart) now - recordStart else 0L
        }
        // A timestamp earlier than the baseline wall time yields the baseline value, never less.
        return elapsedBaseMs + (now - baselineWallMs).coerceAtLeast(0L)
    }

    /**
     * Audio written by the app is ignored; init creates the backend session with EXTERNAL_PCM and
     * is4GDevice set.
     */
    override fun writeAudio(
        data: ByteArray,
        length: Int,
        format: RealtimeAudioFormat,
    ) = Unit

    override fun deleteNote(
        noteId: String,
        callback: RealtimeMinutesSettingCallback,
    ) {
        // Unlike updateTextNote there is no cache check; the server decides whether the id exists.
        val targetNoteId = noteId.trim()
        if (targetNoteId.isEmpty()) {
            callback.onFailure(QNError(ERROR_NOTE_CONTENT_EMPTY, "noteId is empty"))
            return
        }
        val request = DeleteNoteRequestModel().apply {
            accountId = this@Quabezo4GBoundRealtimeMinutesSession.request.accountId
            accountType = this@Quabezo4GBoundRealtimeMinutesSession.request.accountType
            this.noteId = targetNoteId
            requestId = RpcHelper.buildRequestId()
        }
        markGateway.deleteNote(request, object : QNCallback<Unit> {
            override fun onSuccess(value: Unit) {
                synchronized(notesById) {
                    // Removing an id that is not cached does nothing, but list listeners are still
                    // notified.
                    notesById.remove(targetNoteId)
                }
                notifyNotesChanged()
                callback.onSuccess()
            }

            override fun onException(error: QNError) = callback.onFailure(error)
        })
    }

    override fun setIncognitoMode(
        enabled: Boolean,
        callback: RealtimeMinutesSettingCallback,
    ) {
        // Enabling keeps the current retain flag; disabling sends retain = true, matching the rule
        // applied in setIncognitoSettings.
        setIncognitoSettings(enabled, if (enabled) _incognitoTranscriptRetained else true, null, callback)
    }

    override fun setIncognitoSettings(
        enabled: Boolean,
        retainTranscript: Boolean,
        alwaysEnabled: Boolean?,
        callback: RealtimeMinutesSettingCallback,
    ) {
        // May pull the fid from device status and, through updateRecordFid, start an incognito
        // query and the first note query.
        val taskFid = resolveRecordFid()
        val deviceIdValue = deviceId.toLongOrNull()?.takeIf { it > 0L }
        if (taskFid <= 0L || deviceIdValue == null || _state == RealtimeMinutesState.ENDED) {
            callback.onFailure(QNError(ERROR_INCOGNITO_CONTEXT, "A1 recording context is unavailable"))
            return
        }
        // 关闭隐私模式时总是保留转写。
        val effectiveRetain = retainTranscript || !enabled
        // Incrementing the sequence invalidates any incognito query or update started before this
        // one.
        val requestSeq = incognitoRequestSeq.incrementAndGet()
        val model = UpdateRecordTaskRequestModel().apply {
            accountType = this@Quabezo4GBoundRealtimeMinutesSession.request.accountType
            accountId = this@Quabezo4GBoundRealtimeMinutesSession.request.accountId
            fid = taskFid
            deviceId = deviceIdValue
            requestId = RpcHelper.buildRequestId()
            timestamp = System.currentTimeMillis()
            // Flags are sent as "1" or "0"; the always-incognito attribute is sent only when
            // alwaysEnabled is not null.
            attributes = buildMap {
                put(ATTRIBUTE_ENABLE_INCOGNITO_MODE, if (enabled) SETTING_VALUE_ENABLED else "0")
                put(ATTRIBUTE_ENABLE_INCOGNITO_TRANSCRIBE, if (effectiveRetain) SETTING_VALUE_ENABLED else "0")
                if (alwaysEnabled != null) {
                    put(ATTRIBUTE_ALWAYS_INCOGNITO_MODE, if (alwaysEnabled) SETTING_VALUE_ENABLED else "0")
                }
            }
        }
        recordTaskGateway.updateTask(
            model,
            object : QNCallback<Unit> {
                override fun onSuccess(value: Unit) {
                    // The result is applied only if the fid is unchanged and no newer request
                    // started; the second increment then invalidates queries begun while this
                    // update was in flight, so their older view cannot overwrite it.
                    if (isCurrentIncognitoRequest(taskFid, requestSeq)) {
                        incognitoRequestSeq.incrementAndGet()
                        applyIncognitoState(enabled, effectiveRetain, IncognitoSource.RECORD_TASK)
                    }
                    // The caller is told of success even when the result was stale and not
                    // applied.
                    callback.onSuccess()
                }

                override fun onException(error: QNError) = callback.onFailure(error)
            },
        )
    }

    /**
     * Replaces the whole cache with the server list, so locally cached notes missing from it are
     * dropped; if the list repeats a noteId, the last entry wins.
     */
    override fun refreshNotes(callback: RealtimeMinutesSettingCallback) {
        val queryFid = resolveRecordFid()
        if (queryFid <= 0L) {
            callback.onFailure(QNError(ERROR_MARK_FID_UNAVAILABLE, "recording fid is not ready"))
            return
        }
        val request = QueryNoteListRequestModel().apply {
            accountId = this@Quabezo4GBoundRealtimeMinutesSession.request.accountId
            accountType = this@Quabezo4GBoundRealtimeMinutesSession.request.accountType
            fid = queryFid
            requestId = RpcHelper.buildRequestId()
        }
        markGateway.queryNotes(request, object : QNCallback<List<RealtimeMinutesMark>> {
            override fun onSuccess(value: List<RealtimeMinutesMark>) {
                synchronized(notesById) {
                    notesById.clear()
                    for (mark in value) {
                        notesById[mark.noteId] = mark
                    }
                }
                notifyNotesChanged()
                callback.onSuccess()
            }

            override fun onException(error: QNError) = callback.onFailure(error)
        })
    }

    override fun refreshIncognitoMode(callback: RealtimeMinutesSettingCallback) {
        // With no fid yet, queryIncognitoState reports ERROR_INCOGNITO_CONTEXT.
        queryIncognitoState(resolveRecordFid(), callback)
    }

    /**
     * Changes the title locally only, with no request; blank input or an ended session returns
     * false, and the same title returns true without notifying listeners.
     */
    override fun updateTitle(title: String): Boolean {
        val trimmed = title.trim()
        if (trimmed.isEmpty() || _state == RealtimeMinutesState.ENDED) return false
        if (_title == trimmed) return true
        _title = trimmed
        titleListeners.forEach { listener -> listener.onTitleChanged(this, trimmed) }
        return true
    }

    /**
     * Tears down in order: stop command, timers, note push listener, recording status listener,
     * then backendSession.finish(); unlike cancel and fail, it does not call endSession itself.
     */
    override fun finish() {
        if (_state == RealtimeMinutesState.ENDED) return
        if (!finished.compareAndSet(false, true)) return
        // Locked on this so the end type is written consistently with endSession.
        synchronized(this) { _endType = RealtimeMinutesEndType.NORMAL }
        sendStopCommand()
        stopKeepAlive()
        if (noteListenerRegistered) {
            QuabezoEventPushDispatcher.removeNoteEventListener(noteEventListener)
            noteListenerRegistered = false
        }
        quabezoSession.removeRecordingStatusListener(this)
        backendSession.finish()
    }

    /**
     * Same teardown as finish, but cancels the backend session and moves straight to ENDED with
     * CANCELED.
     */
    override fun cancel() {
        if (_state == RealtimeMinutesState.ENDED) return
        if (!finished.compareAndSet(false, true)) return
        synchronized(this) { _endType = RealtimeMinutesEndType.CANCELED }
        sendStopCommand()
        stopKeepAlive()
        if (noteListenerRegistered) {
            QuabezoEventPushDispatcher.removeNoteEventListener(noteEventListener)
            noteListenerRegistered = false
        }
        quabezoSession.removeRecordingStatusListener(this)
        backendSession.cancel()
        endSession(RealtimeMinutesEndType.CANCELED)
    }

    override fun fail(
        code: String,
        message: String,
    ) {
        if (_state == RealtimeMinutesState.ENDED) return
        if (!finished.compareAndSet(false, true)) return
        // Error code and message are stored before the end type and the ENDED state are set.
        _errorCode = code
        _errorMessage = message
        synchronized(this) { _endType = RealtimeMinutesEndType.FAILED }
        sendStopCommand()
        stopKeepAlive()
        if (noteListenerRegistered) {
            QuabezoEventPushDispatcher.removeNoteEventListener(noteEventListener)
            noteListenerRegistered = false
        }
        quabezoSession.removeRecordingStatusListener(this)
        backendSession.cancel()
        endSession(RealtimeMinutesEndType.FAILED)
    }

    /**
     * Cached transcripts are not replayed to a new listener; the log records counts used when
     * transcripts fail to arrive.
     */
    override fun addTranscriptListener(listener: RealtimeMinutesTranscriptListener) {
        val added = transcriptListeners.addIfAbsent(listener)
        QuabezoTraceUtils.i(
            TAG,
            "[4GBoundSession][4G][transcriptTrace] addTranscriptListener added=" +
                added +
                " currentCount=" +
                transcriptListeners.size +
                " taskId=" +
                _taskId +
                " confId=" +
                _confId +
                " state=" +
                _state +
                " receivedCount=" +
                receivedTranscriptCount.get(),
        )
    }

    override fun removeTranscriptListener(listener: RealtimeMinutesTranscriptListener) {
        val removed = transcriptListeners.remove(listener)
        QuabezoTraceUtils.i(
            TAG,
            "[4GBoundSession][4G][transcriptTrace] removeTranscriptListener removed=" +
                removed +
                " currentCount=" +
                transcriptListeners.size +
                " taskId=" +
                _taskId,
        )
    }

    /**
     * 把当前累计时长与设备上报时长取较大值，作为新的暂停累计值与基线，
     * 并以 [nowMs] 重置基线挂钟时刻；返回该值。
     */
    internal fun accumulateElapsedMs(
        nowMs: Long,
        incomingDeviceMs: Long,
    ): Long {
        // While paused, the stored total is frozen and wall time is not added.
        val total = if (_paused) {
            pausedElapsedMs
        } else if (hasBaseline && nowMs > baselineWallMs) {
            elapsedBaseMs + (nowMs - baselineWallMs)
        } else {
            elapsedBaseMs
        }
        // The larger of local and device time wins: local 75_000 with device 74_200 keeps 75_000,
        // device 80_000 raises it to 80_000; negative device values count as 0.
        val combined = maxOf(total, incomingDeviceMs.coerceAtLeast(0L))
        pausedElapsedMs = combined
        elapsedBaseMs = combined
        baselineWallMs = nowMs
        return combined
    }

    /**
     * 记录新的录音 fid（大于 0 且与当前不同时），随即查询隐私状态；
     * 每轮录音只触发一次初始批注查询。
     */
    private fun updateRecordFid(fidText: String) {
        val newFid = fidText.toLongOrNull() ?: return
        // Non-numeric, non-positive or unchanged fids are ignored, so repeated pushes for the same
        // recording do not re-query.
        if (newFid <= 0L || newFid == recordFid) return
        recordFid = newFid
        QuabezoTraceUtils.i(TAG, "[4GBoundSession][4G][note] recordFid=$newFid devId=$deviceId")
        // Fire-and-forget: the result updates incognito state, and failures are swallowed by the
        // empty callback.
        queryIncognitoState(newFid, EMPTY_SETTING_CALLBACK)

        // notesQueried is reset on idle, so each new recording gets one initial note query;
        // recordFid is already set, so refreshNotes does not re-enter this method.
        if (!notesQueried.compareAndSet(false, true)) return
        refreshNotes(object : RealtimeMinutesSettingCallback {
            override fun onSuccess() {
                QuabezoTraceUtils.i(TAG, "[4GBoundSession][4G][note] initial query success count=${notes.size}")
            }

            override fun onFailure(error: QNError) {
                QuabezoTraceUtils.i(TAG, "[4GBoundSession][4G][note] initial query failed code=${error.code} msg=${error.reason}")
            }
        })
    }

    /**
     * A blank text removes the entry under its key, so a result cleared by the backend disappears
     * from transcripts; otherwise the new value replaces the old.
     */
    internal fun cacheTranscript(transcript: RealtimeTranscript) {
        synchronized(transcriptsByIdentity) {
            val key = transcriptKey(transcript)
            if (transcript.text.isBlank()) {
                transcriptsByIdentity.remove(key)
            } else {
                transcriptsByIdentity[key] = transcript
            }
        }
    }

    /**
     * Examples: an original with startMs 12_000 gives "original:12000"; a bidirectional
     * translation in "en" with index 3 gives "translation:BIDIRECTIONAL:en:3"; a realtime
     * translation at 12_000 gives "translation:REALTIME:12000". startMs of 0 or below falls back
     * to sequence, and a null mode counts as REALTIME.
     */
    private fun transcriptKey(transcript: RealtimeTranscript): String {
        val order = transcript.startMs.takeIf { it > 0L } ?: transcript.sequence
        val mode = transcript.translationMode ?: RealtimeTranslationMode.REALTIME
        return if (transcript.isTranslationResult &&
            mode == RealtimeTranslationMode.BIDIRECTIONAL &&
            transcript.translationLanguage.isNotBlank() &&
            transcript.translationIndex >= 0L
        ) {
            "translation:" + mode.name + ":" + transcript.translationLanguage + ":" + transcript.translationIndex
        } else if (transcript.isTranslationResult) {
            "translation:" + mode.name + ":" + order
        } else {
            "original:$order"
        }
    }

    /** 把转写起始时间映射到本次录音的时间轴，并为缺少模式的翻译结果补上翻译模式。 */
    internal fun ownTranscript(transcript: RealtimeTranscript): RealtimeTranscript {
        // Falls back to the fid in the device's current recording status without storing it.
        val fidValue = recordFid.takeIf { it > 0L }
            ?: quabezoSession.deviceStatus()?.recordingStatus?.fid?.toLongOrNull()
        // fid 乘以 1000 作为录音起点毫秒值；乘积会溢出时视为无效。
        val recordStartFromFid = fidValue
            ?.takeIf { it > 0L && it <= Long.MAX_VALUE / 1000L }
            ?.let { it * 1000L }
            ?: 0L
        val mappedStartMs = mapQuabezoTranscriptStartMs(
            transcript.startMs,
            rtcTranslateTask.confStartTime,
            recordStartFromFid,
            transcript.timestamp ?: 0L,
        )
        // The copy gets the mapped start as both startMs and endMs.
        var owned = transcript.copy(startMs = mappedStartMs, endMs = mappedStartMs)
        // A translation without a mode takes the active config mode, or lastTranslationMode while
        // translation is OFF.
        if (owned.isTranslationResult && owned.translationMode == null) {
            val activeMode = _translationConfig.mode.takeIf { it != RealtimeTranslationMode.OFF }
            owned = owned.copy(translationMode = activeMode ?: lastTranslationMode)
        }
        return owned
    }

    /**
     * Counts device status queries made to obtain a timing baseline; the count is passed to
     * BaselineRetryCallback.
     */
    internal val baselineAttempts = AtomicInteger(0)
    /**
     * One runnable instance per task, so handler.removeCallbacks in stopKeepAlive can cancel it.
     */
    internal val baselineRetryTask = Runnable { runBaselineQuery() }
    internal val transcriptWarnTask = Runnable { logTranscriptTimeout() }
    /**
     * Read by logTranscriptTimeout and the transcript listener trace logs.
     */
    internal val receivedTranscriptCount = AtomicInteger(0)

    /**
     * Start time used by currentElapsedDurationMs before any device baseline exists; 0 means
     * unknown and yields 0.
     */
    @Volatile internal var recordStartMs = 0L
    /**
     * Reported in the transcript timeout warning text.
     */
    internal val transcriptTimeoutMs: Long = 10_000L
    /** 最近一次 pause/resume 的挂钟时刻，用于在 grace 窗口内丢弃相互矛盾的 device status push。 */
    @Volatile private var lastPauseChangeMs: Long = 0L

    /**
     * Stops once a baseline exists or the session is no longer RUNNING; every call increments the
     * attempt count.
     */
    private fun runBaselineQuery() {
        if (_state != RealtimeMinutesState.RUNNING || hasBaseline) return
        val attempt = baselineAttempts.incrementAndGet()
        QuabezoTraceUtils.i(TAG, "[4GBoundSession][4G][deviceStatus] no baseline, query attempt=$attempt devId=$deviceId")
        quabezoSession.queryDeviceStatus(BaselineRetryCallback(this, attempt))
    }

    /**
     * At most BASELINE_QUERY_MAX_ATTEMPTS tries: after attempt 3 no retry is posted; otherwise the
     * next query runs 1_000 ms later if still RUNNING without a baseline.
     */
    internal fun scheduleBaselineRetryIfNeeded(attempt: Int) {
        if (attempt >= BASELINE_QUERY_MAX_ATTEMPTS) return
        if (_state == RealtimeMinutesState.RUNNING && !hasBaseline) {
            handler.postDelayed(baselineRetryTask, BASELINE_QUERY_DELAY_MS)
        }
    }


    /**
     * Sends the device stop command at most once; the acknowledgement and any failure are only
     * logged, never retried.
     */
    private fun sendStopCommand() {
        if (stopSent) {
            QuabezoTraceUtils.i(TAG, "[4GBoundSession][4G][deviceRecordCommand] skip STOP, already sent deviceId=$deviceId taskId=$_taskId")
            return
        }
        stopSent = true
        QuabezoTraceUtils.i(TAG, "[4GBoundSession][4G][deviceRecordCommand] send STOP deviceId=$deviceId taskType=RECORD action=stop taskId=$_taskId confId=$_confId")
        quabezoSession.recordOperation(ACTION_STOP, object : Callback<Unit> {
            override fun onSuccess(t: Unit) {
                QuabezoTraceUtils.i(TAG, "[4GBoundSession][4G][deviceRecordCommand] STOP ack deviceId=$deviceId taskId=$_taskId")
            }

            override fun onException(code: String, message: String) {
                QuabezoTraceUtils.i(TAG, "[4GBoundSession][4G][deviceRecordCommand] STOP failed deviceId=$deviceId taskId=$_taskId code=$code msg=$message")
            }
        })
    }

    /**
     * Idempotent, so registering twice does not add a second dispatcher listener.
     */
    private fun registerNoteEventListener() {
        if (noteListenerRegistered) return
        QuabezoEventPushDispatcher.addNoteEventListener(noteEventListener)
        noteListenerRegistered = true
    }

    /**
     * On failure languageCapabilities stays null and no retry is made.
     */
    private fun queryLanguageCapabilities() {
        languageGateway.query(object : QNCallback<QuabezoRealtimeLanguageCapabilities> {
            override fun onSuccess(value: QuabezoRealtimeLanguageCapabilities) {
                languageCapabilities = value
                QuabezoTraceUtils.i(
                    TAG,
                    "[4GBoundSession][4G][queryLanguageCapabilities] success default=" + value.defaultSourceLanguage +
                        " sources=" + value.sourceLanguages.map { it.key } +
                        " targets=" + value.targetLanguages.map { it.key } +
                        " bidirectional=" + value.bidirectionalLanguages.map { it.key },
                )
            }

            override fun onException(error: QNError) {
                QuabezoTraceUtils.i(TAG, "[4GBoundSession][4G][queryLanguageCapabilities] failed code=${error.code} msg=${error.reason}")
            }
        })
    }

    /**
     * 设备录音状态变化：录音/暂停状态下同步隐私状态；暂停、录音、idle 分别更新计时基线与暂停状态，
     * idle 且已有基线时结束会话。
     */
    override fun onRecordingStatusChanged(status: QuabezoRecordingStatus) {
        // In any paused or recording status, the incognito flags carried by the push are applied
        // as DEVICE_STATUS.
        when (status.audioStatus) {
            DEVICE_STATUS_PAUSED, DEVICE_STATUS_PAUSE, DEVICE_STATUS_RECORDING, DEVICE_STATUS_STREAMING ->
                applyIncognitoState(
                    incognitoMode = status.incognitoMode,
                    transcriptRetained = status.incognitoTranscriptRetained,
                    source = IncognitoSource.DEVICE_STATUS,
                )
        }
        when (status.audioStatus) {
            DEVICE_STATUS_IDLE -> {
                val now = System.currentTimeMillis()
                // Idle pushes within 5_000 ms of a local pause or resume are ignored: pause at T,
                // idle at T + 3_000 is dropped, at T + 6_000 it is handled.
                if (now - lastPauseChangeMs < LOCAL_PAUSE_GRACE_MS) {
                    QuabezoTraceUtils.i(TAG, "[4GBoundSession][4G][deviceStatus] idle within pause/resume grace, ignore devId=$deviceId")
                    return
                }
                // 先复位计时基线，供下一个 recording 重新对齐；wasActive 决定是否真正结束 session。
                val wasActive = hasBaseline
                elapsedBaseMs = 0L
                baselineWallMs = 0L
                pausedElapsedMs = 0L
                hasBaseline = false
                // Clearing the fid and notesQueried makes the next recording's fid count as new,
                // which triggers fresh incognito and note queries.
                recordFid = 0L
                notesQueried.set(false)
                // An idle status with no baseline, such as one replayed in init before recording
                // starts, only resets the baseline.
                if (wasActive) {
                    QuabezoTraceUtils.i(TAG, "[4GBoundSession][4G][deviceStatus] idle → finish devId=$deviceId state=$_state taskId=$_taskId confId=$_confId")
                    finish()
                } else {
                    QuabezoTraceUtils.i(TAG, "[4GBoundSession][4G][deviceStatus] idle devId=$deviceId reset baseline")
                }
            }
            DEVICE_STATUS_PAUSED, DEVICE_STATUS_PAUSE -> {
                // 本地 resume 后的 grace 窗口内忽略暂停推送。
                val now = System.currentTimeMillis()
                if (!_paused && now - lastPauseChangeMs < LOCAL_PAUSE_GRACE_MS) {
                    QuabezoTraceUtils.i(TAG, "[4GBoundSession][4G][deviceStatus] paused within resume grace, ignore devId=$deviceId")
                    return
                }
                // If already paused locally, the device duration is ignored and the frozen total
                // is kept; otherwise the device value can raise it.
                val pausedMs = accumulateElapsedMs(now, if (_paused) 0L else status.durationMs.toLong())
                hasBaseline = true
                updateRecordFid(status.fid)
                // A push with a blank action ends any open grace window.
                if (status.action.isBlank()) lastPauseChangeMs = 0L
                // A pause started on the device is mirrored into _paused and listeners here.
                if (!_paused) {
                    _paused = true
                    stateListeners.forEach { listener -> listener.onPauseChanged(this, true) }
                    // 设备暂停时关闭语音播报并记住原本开启，resume 时恢复。
                    if (_voiceBroadcastEnabled || voiceBroadcastPending) {
                        voiceBroadcastSuspended = true
                        QuabezoTraceUtils.i(TAG, "[4GBoundSession][4G][voiceBroadcast] suspend for pause devId=$deviceId")
                        setVoiceBroadcastState(enabled = false, targetConfig = _translationConfig, callback = EMPTY_SETTING_CALLBACK, force = false)
                    }
                }
                QuabezoTraceUtils.i(TAG, "[4GBoundSession][4G][deviceStatus] paused devId=$deviceId pausedDurationMs=$pausedMs")
            }
            DEVICE_STATUS_RECORDING, DEVICE_STATUS_STREAMING -> {
                // 本地 pause 后的 grace 窗口内忽略录音推送。
                val now = System.currentTimeMillis()
                if (_paused && now - lastPauseChangeMs < LOCAL_PAUSE_GRACE_MS) {
                    QuabezoTraceUtils.i(TAG, "[4GBoundSession][4G][deviceStatus] recording within pause grace, ignore devId=$deviceId")
                    return
                }
                // A push with an action records the fid, clears the pause flag and restarts wall
                // timing from the paused total; the timing baseline set by local resume stays untouched.
                if (status.action.isNotBlank()) {
                    updateRecordFid(status.fid)
                    if (!_paused) return
                    elapsedBaseMs = pausedElapsedMs
                    baselineWallMs = now
                    _paused = false
                    stateListeners.forEach { listener -> listener.onPauseChanged(this, false) }
                    // 再次 recording = resume 生效：若先前因 pause 被暂停语音广播，按上次状态恢复。
                    if (voiceBroadcastSuspended) {
                        voiceBroadcastSuspended = false
                        if (_translationConfig.mode != RealtimeTranslationMode.OFF) {
                            QuabezoTraceUtils.i(TAG, "[4GBoundSession][4G][voiceBroadcast] restore after resume devId=$deviceId")
                            setVoiceBroadcastState(
                                enabled = true,
                                targetConfig = _translationConfig,
                                callback = EMPTY_SETTING_CALLBACK,
                                force = true,
                            )
                        }
                    }
                    // Returns so the baseline reset below is skipped for these pushes.
                    return
                }
                // A push without an action re-bases on the device: durationMs 42_000 at wall W
                // makes elapsed 43_500 at W + 1_500; negative durations count as 0.
                elapsedBaseMs = status.durationMs.toLong().coerceAtLeast(0L)
                baselineWallMs = now
                hasBaseline = true
                updateRecordFid(status.fid)
                // Clears the grace window, since the device now reports a settled recording state.
                lastPauseChangeMs = 0L
                if (_paused) {
                    _paused = false
                    stateListeners.forEach { listener -> listener.onPauseChanged(this, false) }
                    // 再次 recording = resume 生效：若先前因 pause 被暂停语音广播，按上次状态恢复。
                    if (voiceBroadcastSuspended) {
                        voiceBroadcastSuspended = false
                        if (_translationConfig.mode != RealtimeTranslationMode.OFF) {
                            QuabezoTraceUtils.i(TAG, "[4GBoundSession][4G][voiceBroadcast] restore after resume devId=$deviceId")
                            setVoiceBroadcastState(
                                enabled = true,
                                targetConfig = _translationConfig,
                                callback = EMPTY_SETTING_CALLBACK,
                                force = true,
                            )
                        }
                    }
                }
                QuabezoTraceUtils.i(TAG, "[4GBoundSession][4G][deviceStatus] recording devId=$deviceId durationMs=$elapsedBaseMs")
            }
        }
    }

    /**
     * Does the same as the device pause branch: turns broadcast off and remembers it was on so a
     * later recording push restores it.
     */
    internal fun suspendVoiceBroadcastForPause() {
        if (_voiceBroadcastEnabled || voiceBroadcastPending) {
            voiceBroadcastSuspended = true
            QuabezoTraceUtils.i(TAG, "[4GBoundSession][4G][voiceBroadcast] suspend for pause devId=$deviceId")
            setVoiceBroadcastState(enabled = false, targetConfig = _translationConfig, callback = EMPTY_SETTING_CALLBACK, force = false)
        }
    }

    /**
     * Ignores sources ordered below the current one; an accepted source is recorded even when the
     * values are unchanged.
     */
    private fun applyIncognitoState(
        incognitoMode: Boolean,
        transcriptRetained: Boolean,
        source: IncognitoSource,
    ) {
        if (source < incognitoSource) return
        incognitoSource = source
        val modeChanged = _incognitoMode != incognitoMode
        val retainChanged = _incognitoTranscriptRetained != transcriptRetained
        // No listener is notified when neither value changed; otherwise mode and retain events are
        // sent separately, only for what changed.
        if (!modeChanged && !retainChanged) return
        _incognitoMode = incognitoMode
        _incognitoTranscriptRetained = transcriptRetained
        if (modeChanged) incognitoListeners.forEach { it.onIncognitoModeChanged(this, incognitoMode) }
        if (retainChanged) incognitoListeners.forEach { it.onIncognitoTranscriptRetainedChanged(this, transcriptRetained) }
    }

    /** 从设备 settings 读一次 enable_incognito_mode 作为 session 初始态。 */
    private fun seedIncognitoFromSettings() {
        quabezoSession.queryDeviceSettings(listOf(ATTRIBUTE_ENABLE_INCOGNITO_MODE), object : Callback<Map<String, String>> {
            override fun onSuccess(t: Map<String, String>) {
                // A missing key leaves the state untouched.
                val raw = t[ATTRIBUTE_ENABLE_INCOGNITO_MODE] ?: return
                // "1" or "true" in any case counts as enabled, anything else as disabled; the
                // retain flag keeps its current value.
                val enabled = raw == SETTING_VALUE_ENABLED || raw.equals("true", ignoreCase = true)
                QuabezoTraceUtils.i(TAG, "[4GBoundSession][4G][incognito] seed from device setting enabled=$enabled devId=$deviceId")
                applyIncognitoState(
                    incognitoMode = enabled,
                    transcriptRetained = _incognitoTranscriptRetained,
                    source = IncognitoSource.DEVICE_SETTING,
                )
            }

            override fun onException(code: String, message: String) {
                QuabezoTraceUtils.i(TAG, "[4GBoundSession][4G][incognito] seed query failed code=$code msg=$message")
            }
        })
    }

    /**
     * A result is current only if the fid still matches, no newer incognito request started and
     * the session has not ended.
     */
    private fun isCurrentIncognitoRequest(
        queryFid: Long,
        requestSeq: Int,
    ): Boolean = queryFid == recordFid && incognitoRequestSeq.get() == requestSeq && _state != RealtimeMinutesState.ENDED

    private fun queryIncognitoState(
        queryFid: Long,
        callback: RealtimeMinutesSettingCallback,
    ) {
        val deviceIdValue = deviceId.toLongOrNull()?.takeIf { it > 0L }
        if (queryFid <= 0L || deviceIdValue == null || _state == RealtimeMinutesState.ENDED) {
            callback.onFailure(QNError(ERROR_INCOGNITO_CONTEXT, "A1 recording context is unavailable"))
            return
        }
        // Reads the sequence without incrementing, so queries do not invalidate each other, but
        // any later update does.
        val requestSeq = incognitoRequestSeq.get()
        val request = QueryRecordTaskRequestModel().apply {
            this.deviceId = deviceIdValue
            accountType = this@Quabezo4GBoundRealtimeMinutesSession.request.accountType
            accountId = this@Quabezo4GBoundRealtimeMinutesSession.request.accountId
            fid = queryFid
            requestId = RpcHelper.buildRequestId()
        }
        recordTaskGateway.queryTask(
            request,
            object : QNCallback<QuabezoRecordTaskSnapshot> {
                override fun onSuccess(value: QuabezoRecordTaskSnapshot) {
                    if (isCurrentIncognitoRequest(queryFid, requestSeq)) {
                        QuabezoTraceUtils.i(
                            TAG,
                            "[4GBoundSession][4G][incognito] record task enabled=${value.incognitoModeEnabled} retainTranscript=${value.incognitoTranscribeEnabled} fid=$queryFid",
                        )
                        applyIncognitoState(
                            incognitoMode = value.incognitoModeEnabled,
                            transcriptRetained = value.incognitoTranscribeEnabled,
                            source = IncognitoSource.RECORD_TASK,
                        )
                    }
                    // Success is reported even when the result was stale and not applied.
                    callback.onSuccess()
                }

                override fun onException(error: QNError) {
                    QuabezoTraceUtils.i(
                        TAG,
                        "[4GBoundSession][4G][incognito] record task query failed code=${error.code} msg=${error.reason}",
                    )
                    callback.onFailure(error)
                }
            },
        )
    }

    /**
     * Also requires the pending target to equal this request's value, so a newer request for the
     * opposite state wins.
     */
    private fun isCurrentVoiceBroadcastOperation(
        requestSeq: Int,
        enabled: Boolean,
    ): Boolean = synchronized(this) {
        _state != RealtimeMinutesState.ENDED && voiceBroadcastSeq == requestSeq && voiceBroadcastPending == enabled
    }

    /**
     * Listeners are notified only when the confirmed value actually changes.
     */
    internal fun updateVoiceBroadcast(enabled: Boolean) {
        if (_voiceBroadcastEnabled != enabled) {
            _voiceBroadcastEnabled = enabled
            voiceBroadcastListeners.forEach { listener ->
                listener.onVoiceBroadcastChanged(this, enabled)
            }
        }
    }

    internal fun setVoiceBroadcastState(
        enabled: Boolean,
        targetConfig: RealtimeTranslationConfig,
        callback: RealtimeMinutesSettingCallback,
        force: Boolean,
    ) {
        // Without backend support every request fails, including disables.
        if (!backendSession.supportsVoiceBroadcast) {
            callback.onFailure(QNError(ERROR_VOICE_BROADCAST_UNSUPPORTED, "voice broadcast is not supported"))
            return
        }
        // Enabling needs a RUNNING, unpaused session with active translation and targets;
        // disabling is allowed in any state.
        if (enabled && (_state != RealtimeMinutesState.RUNNING ||
                _paused ||
                targetConfig.mode == RealtimeTranslationMode.OFF ||
                targetConfig.targetLanguages.isEmpty())
        ) {
            QuabezoTraceUtils.i(
                TAG,
                "[4GBoundSession][4G][voiceBroadcast] enable rejected state=$_state paused=$_paused mode=${targetConfig.mode} targets=${targetConfig.targetLanguages}",
            )
            callback.onFailure(QNError(ERROR_VOICE_BROADCAST_UNAVAILABLE, "voice broadcast requires active translation"))
            return
        }
        val requestSeq = synchronized(this) {
            // A non-forced request matching both confirmed and pending state is skipped. Example:
            // enable while an enable is in flight (pending true, confirmed false) still sends a
            // new request, because confirmed differs.
            if (!force && _voiceBroadcastEnabled == enabled && voiceBroadcastPending == enabled) {
                null
            } else {
                voiceBroadcastPending = enabled
                ++voiceBroadcastSeq
            }
        }
        if (requestSeq == null) {
            callback.onSuccess()
            return
        }
        backendSession.setVoiceBroadcastEnabled(
            enabled,
            targetConfig,
            object : RealtimeMinutesSettingCallback {
                override fun onSuccess() {
                    // A superseded request returns here, so its callback is never called.
                    if (!isCurrentVoiceBroadcastOperation(requestSeq, enabled)) return
                    updateVoiceBroadcast(enabled)
                    QuabezoTraceUtils.i(
                        TAG,
                        "[4GBoundSession][4G][voiceBroadcast] setEnabled success enabled=$enabled force=$force targets=${targetConfig.targetLanguages}",
                    )
                    callback.onSuccess()
                }

                override fun onFailure(error: QNError) {
                    if (!isCurrentVoiceBroadcastOperation(requestSeq, enabled)) return
                    // A failure clears the pending flag, and a failed enable forces the confirmed
                    // state to false.
                    synchronized(this@Quabezo4GBoundRealtimeMinutesSession) { voiceBroadcastPending = false }
                    if (enabled) updateVoiceBroadcast(false)
                    QuabezoTraceUtils.i(TAG, "[4GBoundSession][4G][voiceBroadcast] setEnabled failed enabled=$enabled code=${error.code} msg=${error.reason}")
                    callback.onFailure(error)
                }
            },
            request.audioOutputMode,
        )
    }

    override fun noteFid(): Long = resolveRecordFid()

    /**
     * Returns the cached fid if set, otherwise tries the device's current recording status;
     * returns 0 when neither has one.
     */
    private fun resolveRecordFid(): Long {
        if (recordFid > 0L) return recordFid
        val fid = quabezoSession.deviceStatus()?.recordingStatus?.fid
        updateRecordFid(fid.orEmpty())
        return recordFid
    }

    /** 进入 ENDED 状态并通知状态监听。 */
    internal fun endSession(endType: RealtimeMinutesEndType) {
        synchronized(this) {
            // Idempotent: a second call after ENDED does nothing.
            if (_state == RealtimeMinutesState.ENDED) return
            _endType = endType
            _state = RealtimeMinutesState.ENDED
            _paused = false
        }
        // Listeners are notified outside the lock: first ENDED, then pause cleared.
        stateListeners.forEach { listener -> listener.onStateChanged(this, RealtimeMinutesState.ENDED) }
        stateListeners.forEach { listener -> listener.onPauseChanged(this, false) }
    }

    /** 运行后超时仍未收到转写时输出推送链路的诊断信息。 */
    private fun logTranscriptTimeout() {
        // Does nothing once the session has left RUNNING or any transcript has arrived.
        if (_state != RealtimeMinutesState.RUNNING) return
        if (receivedTranscriptCount.get() > 0) return
        val pushBatches = FlashTranscriptSyncHandler.queryOnReceivedCount()
        val pushDispatched = FlashTranscriptSyncHandler.queryDispatchedCount()
        val pushInvalid = FlashTranscriptSyncHandler.queryInvalidEnvelopeCount()
        val handlerListenerCount = FlashTranscriptSyncHandler.queryListenerCount()
        val sessionListenerCount = transcriptListeners.size
        // The first matching rule picks the diagnosis text: no push batches, pushes dispatched,
        // invalid envelopes, or otherwise the handler listener count.
        val diagnosis = when {
            pushBatches == 0L ->
                "\u670d\u52a1\u7aef\u6ca1\u4e0b\u53d1 push\uff1b\u5acc\u7591 = 4G \u8bbe\u5907 mic \u6ca1\u542f\u52a8 / PCM \u6ca1\u4e0a\u884c\u5230 mozi \u4f1a\u8bae / \u670d\u52a1\u7aef scene \u9519"
            pushDispatched > 0L ->
                "push \u6d3e\u53d1\u5230 listener \u4f46\u672c Session 0 transcript\uff1b\u5acc\u7591 = handleTranscriptPush / parseMoziRealtimeTranscript \u89e3\u6790\u4e22"
            pushInvalid > 0L ->
                "push envelope \u5f02\u5e38\u88ab\u4e22\uff1b\u5acc\u7591 = LiteRPC Sync \u5e8f\u5217\u5316\u5931\u8d25 / \u6a21\u578b\u4e0d\u5339\u914d"
            else ->
                "push \u6765\u4e86\u4f46 handlerListenerCount=" + handlerListenerCount +
                    "\uff1b\u5acc\u7591 = backend \u6ca1\u6ce8\u518c\u6216\u5df2\u88ab\u6ce8\u9500"
        }
        QuabezoTraceUtils.i(
            TAG,
            "[4GBoundSession][4G][transcriptTrace] WARN no transcript for " + transcriptTimeoutMs +
                "ms after onRunning, taskId=" + _taskId + " confId=" + _confId +
                " rtcTranslateTask.is4GDevice=" + rtcTranslateTask.is4GDevice +
                " pushBatches=" + pushBatches + " pushDispatched=" + pushDispatched +
                " pushInvalid=" + pushInvalid + " handlerListenerCount=" + handlerListenerCount +
                " sessionListenerCount=" + sessionListenerCount + " diagnosis=" + diagnosis,
        )
    }

    /**
     * Refuses to start twice or after the session has ended.
     */
    private fun startKeepAlive() {
        if (keepAliveRunning) return
        if (_state == RealtimeMinutesState.ENDED) return
        keepAliveRunning = true
        // With a 30_000 ms interval the first tick comes after 5_000 ms; with 3_000 ms, after
        // 3_000 ms.
        val firstDelayMs = minOf(keepAliveIntervalMs, keepAliveFirstDelayMaxMs)
        scheduleKeepAlive(firstDelayMs)
        QuabezoTraceUtils.i(
            TAG,
            "[4GBoundSession][4G][keepAlive] start intervalMs=$keepAliveIntervalMs firstDelayMs=$firstDelayMs taskId=$_taskId devId=$deviceId",
        )
    }

    /**
     * Posts a new runnable each time and keeps only the latest reference, which is the one
     * stopKeepAlive can remove.
     */
    internal fun scheduleKeepAlive(delayMs: Long) {
        val runnable = Runnable { keepAliveTick() }
        keepAliveRunnable = runnable
        handler.postDelayed(runnable, delayMs)
    }

    /** 保活：按当前翻译配置刷新 rtc 翻译任务，并带上 keepAlive 属性。 */
    private fun keepAliveTick() {
        // A tick that fires after stopKeepAlive returns without sending anything.
        if (!keepAliveRunning) return
        // Keep-alive shuts itself down once the session has ended or while there is no task id.
        if (_state == RealtimeMinutesState.ENDED || _taskId <= 0L) {
            stopKeepAlive()
            return
        }
        val config = _translationConfig
        // Targets, source and scene are derived from the current config exactly as in
        // updateTranslation.
        val targets = if (config.mode == RealtimeTranslationMode.OFF) {
            emptyList()
        } else {
            config.targetLanguages.filter { it.isNotBlank() }.distinct()
        }
        val source = config.sourceLanguage.takeIf { it.isNotBlank() }
        val targetTransport = if (config.mode == RealtimeTranslationMode.OFF) null else targets
        val scene = when (config.mode) {
            RealtimeTranslationMode.BIDIRECTIONAL -> "real_time_translation"
            RealtimeTranslationMode.REALTIME -> "simultaneous_interpretation"
            RealtimeTranslationMode.OFF -> "transcription"
        }
        QuabezoTraceUtils.i(
            TAG,
            "[4GBoundSession][4G][keepAlive] tick taskId=$_taskId mode=${config.mode} src=$source targets=${targetTransport?.joinToString()} scene=$scene",
        )
        // The only difference from a user translation update is this keepAlive attribute.
        val keepAliveAttributes = mapOf(KEEP_ALIVE_ATTRIBUTE to KEEP_ALIVE_VALUE_TRUE)
        val model = UpdateRtcTranslateTaskRequestModel().apply {
            deviceId = request.deviceId.toLongOrNull()
            hardwareEdition = quabezoSession.hardwareEdition
            accountType = request.accountType
            accountId = request.accountId
            requestId = RpcHelper.buildRequestId()
            rtcTranslateTaskId = _taskId
            sourceLanguage = source
            targetLanguage = targetTransport
            this.scene = scene
            rtcTranslateTts = null
            attributes = keepAliveAttributes
        }
        taskGateway.updateTask(model, KeepAliveCallback(this))
    }

    /**
     * Also cancels the baseline retry and the transcript warning, even when keep-alive was not
     * running.
     */
    internal fun stopKeepAlive() {
        handler.removeCallbacks(baselineRetryTask)
        if (!keepAliveRunning) {
            handler.removeCallbacks(transcriptWarnTask)
            return
        }
        keepAliveRunning = false
        keepAliveRunnable?.let { handler.removeCallbacks(it) }
        keepAliveRunnable = null
        handler.removeCallbacks(transcriptWarnTask)
        QuabezoTraceUtils.i(TAG, "[4GBoundSession][4G][keepAlive] stop taskId=$_taskId")
    }

    private fun createBackendListener() = SessionBackendListener(this)

    /**
     * init is placed after every property declaration, so the handler, runnables and listener
     * lists already exist when it calls into them.
     */
    init {
        val config = _translationConfig
        QuabezoTraceUtils.i(
            TAG,
            "[4GBoundSession][4G][init] translationConfig mode=" + config.mode + " source=" + config.sourceLanguage +
                " targets=" + config.targetLanguages + " voiceBroadcastWillAutoSubscribe=" +
                (config.mode != RealtimeTranslationMode.OFF && config.targetLanguages.isNotEmpty()),
        )
        // The backend gets a copy of the request with the device id and EXTERNAL_PCM audio source
        // (rtcTranslateTask marks the 4G device), and is started at once.
        backendSession = backend.createSession(
            sessionId,
            request.copy(deviceId = deviceId, audioSource = RealtimeAudioSource.EXTERNAL_PCM),
            rtcTranslateTask,
            createBackendListener(),
        ).also { it.start() }
        // Registers for pushes before replaying the current status, so a change between the two is
        // not missed.
        quabezoSession.addRecordingStatusListener(this)
        quabezoSession.deviceStatus()?.recordingStatus?.let { onRecordingStatusChanged(it) }
        seedIncognitoFromSettings()
        registerNoteEventListener()
        // Keep-alive needs a positive period; otherwise only a log line is written.
        if (keepAliveIntervalMs > 0L) {
            startKeepAlive()
        } else {
            QuabezoTraceUtils.i(TAG, "[4GBoundSession][4G][keepAlive] skipped, keepAlivePeriodSecond=${rtcTranslateTask.keepAlivePeriodSecond}")
        }
        queryLanguageCapabilities()
    }

    companion object {
        private const val TAG = "Dinger4GBoundSession"

        /**
         * Settings and record-task attributes use "1" for on and "0" for off.
         */
        private const val SETTING_VALUE_ENABLED = "1"
        private const val DEVICE_STATUS_IDLE = "idle"
        /**
         * The device reports pause as either "paused" or "pause"; both take the same branches.
         */
        private const val DEVICE_STATUS_PAUSED = "paused"
        private const val DEVICE_STATUS_PAUSE = "pause"
        private const val DEVICE_STATUS_RECORDING = "recording"
        private const val DEVICE_STATUS_STREAMING = "rec_streaming"
        private const val ATTRIBUTE_ENABLE_INCOGNITO_MODE = "enable_incognito_mode"
        private const val ATTRIBUTE_ALWAYS_INCOGNITO_MODE = "always_incognito_mode"
        private const val ATTRIBUTE_ENABLE_INCOGNITO_TRANSCRIBE = "enable_incognito_transcribe"
        private const val KEEP_ALIVE_ATTRIBUTE = "keepAlive"
        private const val KEEP_ALIVE_VALUE_TRUE = "true"
        private const val BASELINE_QUERY_DELAY_MS = 1_000L
        private const val BASELINE_QUERY_MAX_ATTEMPTS = 3
        /** 本地 pause/resume 后的 grace 窗口：窗口内丢弃相互矛盾的设备状态推送。 */
        private const val LOCAL_PAUSE_GRACE_MS = 5_000L
        private const val ERROR_NO_TASK = "quabezo_4g_no_task"
        private const val ERROR_INVALID_CONFIG = "quabezo_4g_invalid_translation_config"
        private const val ERROR_VOICE_BROADCAST_UNSUPPORTED = "quabezo_4g_voice_broadcast_unsupported"
        private const val ERROR_VOICE_BROADCAST_UNAVAILABLE = "quabezo_4g_voice_broadcast_unavailable"
        private const val ERROR_INCOGNITO_CONTEXT = "quabezo_realtime_incognito_context"

        /**
         * Used for internal fire-and-forget calls whose outcome is ignored.
         */
        internal val EMPTY_SETTING_CALLBACK = object : RealtimeMinutesSettingCallback {
            override fun onSuccess() = Unit
            override fun onFailure(error: QNError) = Unit
        }

        private const val ACTION_PAUSE = "pause"
        private const val ACTION_RESUME = "resume"
        private const val ACTION_STOP = "stop"
    }
}
