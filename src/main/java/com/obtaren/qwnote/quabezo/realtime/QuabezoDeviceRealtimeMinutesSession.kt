/*
 * Runs a device-recorded realtime minutes session from launch to end. The device-recording reply
 * leads to beginRecording, whose RTC task receipt opens the backend session, starts the audio
 * stream and pushes the resolved translation config once capabilities are known. Session state
 * sits in volatile fields read by the public getters, while the title-sync fields are guarded by
 * the session's monitor. Each end path sets the finished flag, then reaches endSession either
 * directly or through the backend's onCompleted or onFailure; endSession moves to ENDED only once.
 * Companion helpers take the session as a parameter so the separate callback classes can share
 * them.
 */
package com.obtaren.qwnote.quabezo.realtime

import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import com.obtaren.qwnote.paas.record.RealtimeAudioFormat
import com.obtaren.qwnote.paas.record.RealtimeMinutesAudioFile
import com.obtaren.qwnote.paas.record.RealtimeMinutesBackendListener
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
import com.obtaren.qwnote.paas.record.RealtimeSettingStatistics
import com.obtaren.qwnote.paas.record.RealtimeTranscript
import com.obtaren.qwnote.paas.record.RealtimeTranslationCapabilities
import com.obtaren.qwnote.paas.record.RealtimeTranslationConfig
import com.obtaren.qwnote.paas.record.RealtimeTranslationMode
import com.obtaren.qwnote.paas.record.RtcTranslateTaskDescriptor
import com.obtaren.qwnote.paas.record.RtcTranslateTaskRealtimeMinutesBackend
import com.obtaren.qwnote.quabezo.QuabezoDeviceType
import com.obtaren.qwnote.quabezo.QuabezoSession
import com.obtaren.qwnote.quabezo.location.QuabezoLocation
import com.obtaren.qwnote.quabezo.location.QuabezoLocationCallback
import com.obtaren.qwnote.quabezo.location.QuabezoLocationClient
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.CreateRecordTaskRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.LocationDTO
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.UpdateRecordTaskRequestModel
import com.obtaren.qwnote.quabezo.sync.QuabezoEventPushDispatcher
import com.obtaren.qwnote.rpc.RpcHelper
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A realtime minutes session recorded by a BLE-connected device: launch starts the recording on the
 * device, and beginRecording (once the device reports the recording fid) creates the record task and
 * the RTC translate task, opens the backend session on it and streams the device's audio into it.
 * Translation, title and incognito changes are pushed to the cloud tasks as they happen; marks and
 * notes are made on the device recording's fid.
 */
internal class QuabezoRealtimeMinutesSession(
    override val sessionId: String,
    override val request: RealtimeMinutesRequest,
    override val quabezoSession: QuabezoSession,
    private val backend: RtcTranslateTaskRealtimeMinutesBackend,
    internal val taskGateway: QuabezoRealtimeTaskGateway,
    private val recordTaskGateway: QuabezoRecordTaskGateway,
    private val fileTitleGateway: QuabezoRealtimeFileTitleGateway,
    languageGateway: QuabezoRealtimeLanguageGateway?,
    private val observeServerPush: Boolean,
    private val locationClient: QuabezoLocationClient?,
    private val deviceType: QuabezoDeviceType,
    private val reuseExistingRtcTask: Boolean,
    callRecording: Boolean,
    private val holdRecordFid: Long?,
    override val markGateway: QuabezoRealtimeMarkGateway = RpcQuabezoRealtimeMarkGateway(),
) : RealtimeMinutesSessionNotes() {
    /**
     * A null gateway from the caller falls back to the RPC implementation.
     */
    private val languageGateway: QuabezoRealtimeLanguageGateway = languageGateway ?: RpcQuabezoRealtimeLanguageGateway()
    /**
     * Backend callbacks add transcripts while readers copy the list, so a copy-on-write list
     * avoids locking.
     */
    private val transcriptList = CopyOnWriteArrayList<RealtimeTranscript>()
    /**
     * Set by the first end path, so teardown and the end work run once. It is set before state
     * becomes ENDED, because finish() may still wait for the backend to complete.
     */
    private val finished = AtomicBoolean(false)
    /**
     * Kept as one lambda instance so teardown removes the very listener that launch added.
     */
    private val notePushListener: (RealtimeMinutesMark) -> Unit = { note -> onNotePush(note) }

    /**
     * IDLE until launch sets CREATING; BackendListener.onRunning sets RUNNING and endSession sets
     * ENDED.
     */
    @Volatile private var _state = RealtimeMinutesState.IDLE
    @Volatile private var paused = false
    @Volatile private var _endType: RealtimeMinutesEndType? = null
    @Volatile private var _errorCode = ""
    @Volatile private var _errorMessage = ""
    @Volatile private var _result: RealtimeMinutesResult? = null
    @Volatile private var _audioFile: RealtimeMinutesAudioFile? = null
    /**
     * Stays 0 until openBackend or onTaskCreated sets it; updateTranslation and
     * configureRealtimeTaskIfReady treat 0 as "task not created yet".
     */
    @Volatile private var _taskId = 0L
    @Volatile private var _taskUuid = ""
    @Volatile private var _confId = ""
    @Volatile private var _title = request.title
    @Volatile private var _incognitoMode = false
    @Volatile private var _voiceBroadcastEnabled = false
    @Volatile private var backendSession: RealtimeMinutesBackendSession? = null
    @Volatile private var launchCallback: QNCallback<RealtimeMinutesSession>? = null
    /**
     * Sent in every record task update; configureRealtimeTaskIfReady sets it when translation ends
     * up OFF.
     */
    @Volatile private var realtimeAsr = false
    /**
     * Guards startStream and stopStream so the device stream is started or stopped once per
     * change.
     */
    @Volatile private var streaming = false
    /**
     * recordStartMs, pausedAtMs and pausedTotalMs feed currentElapsedDurationMs.
     */
    @Volatile private var recordStartMs = 0L
    @Volatile private var pausedAtMs = 0L
    @Volatile private var pausedTotalMs = 0L
    /**
     * Bytes the backend accepted, versus bytes dropped because there was no backend, the session
     * was paused or ended, or the backend rejected the write.
     */
    @Volatile private var _sentBytes = 0L
    @Volatile private var _droppedBytes = 0L

    /** The device's recording fid, 0 until the device has started recording. */
    @Volatile internal var fid = 0L
    /**
     * Only logged here, in launch.
     */
    internal val isCallRecording: Boolean = callRecording

    /**
     * No target languages means OFF, any target means REALTIME; for example targets ["en"] start
     * in REALTIME.
     */
    override var translationConfig: RealtimeTranslationConfig = RealtimeTranslationConfig(
        if (request.targetLanguages.isEmpty()) RealtimeTranslationMode.OFF else RealtimeTranslationMode.REALTIME,
        request.sourceLanguage,
        request.targetLanguages,
    )
    /**
     * Always a mode other than OFF: the initial mode, or REALTIME when the session started with
     * OFF.
     */
    @Volatile internal var defaultTranslationMode: RealtimeTranslationMode =
        translationConfig.mode.takeIf { it != RealtimeTranslationMode.OFF } ?: RealtimeTranslationMode.REALTIME
    /**
     * Set before each translation task update; while it is set, updateTranslation refuses another
     * update.
     */
    @Volatile internal var translationUpdatePending = false
    /**
     * Holds the broadcast state last asked for. It is set when enabling is refused because
     * translation is OFF, and by applyVoiceBroadcast unless resumeAfter is true.
     */
    @Volatile internal var voiceBroadcastPending = false
    /**
     * The capabilities snapshot; resolveTranslationConfig passes configs through unchanged while
     * it is null. configureRealtimeTaskIfReady waits for languageCapabilitiesReady.
     */
    @Volatile internal var languageCapabilities: QuabezoRealtimeLanguageCapabilities? = null
    @Volatile internal var languageCapabilitiesReady = false

    /** Title sync to the device file: guarded by this session's monitor. */
    internal var titleVersion = 0L
    /**
     * pendingFileTitle is the title to send, pendingTitleFid the file it targets, and
     * syncedTitleVersion the version last sent. Starting at -1 keeps it unequal to titleVersion's
     * 0.
     */
    internal var pendingFileTitle: String? = null
    internal var pendingTitleFid = 0L
    internal var syncedTitleVersion = -1L

    override val state: RealtimeMinutesState get() = _state
    override val isPaused: Boolean get() = paused
    override val title: String get() = _title
    override val incognitoMode: Boolean get() = _incognitoMode
    override val taskId: Long get() = _taskId
    override val taskUuid: String get() = _taskUuid
    override val confId: String get() = _confId
    override val result: RealtimeMinutesResult? get() = _result
    override val errorCode: String get() = _errorCode
    override val errorMessage: String get() = _errorMessage
    override val audioFile: RealtimeMinutesAudioFile? get() = _audioFile
    override val sentBytes: Long get() = _sentBytes
    /**
     * Nothing is buffered here: each chunk is written to the backend at once or counted as
     * dropped.
     */
    override val bufferedBytes: Int get() = 0
    override val droppedBytes: Long get() = _droppedBytes
    override val endType: RealtimeMinutesEndType? get() = _endType
    /**
     * Returns a copy, so callers get a snapshot that later transcripts don't change.
     */
    override val transcripts: List<RealtimeTranscript> get() = transcriptList.toList()
    override val supportsIncognitoMode: Boolean get() = true
    /**
     * False until the backend session exists.
     */
    override val supportsVoiceBroadcast: Boolean get() = backendSession?.supportsVoiceBroadcast == true
    override val voiceBroadcastEnabled: Boolean get() = _voiceBroadcastEnabled
    /**
     * Null until capabilities arrive; each language list is mapped to the public language type.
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

    /**
     * Marks and notes attach to the device recording's fid, which is 0 before recording starts.
     */
    override fun noteFid(): Long = fid

    /**
     * The isPaused property's getter already compiles to isPaused(), so this function needs
     * another JVM name to avoid a clash.
     */
    @JvmName("pausedNow")
    internal fun isPaused(): Boolean = paused

    /**
     * Compares by identity, and is false once the session has ended or any end path has begun.
     */
    internal fun isCurrentDeviceSession(session: QuabezoSession): Boolean =
        session === quabezoSession && _state != RealtimeMinutesState.ENDED && !finished.get()

    /**
     * Starts the session: the device begins recording (the reply goes to StartDeviceRecordingCallback)
     * while the language capabilities are queried; callback hears of RUNNING or of the failure.
     */
    fun launch(callback: QNCallback<RealtimeMinutesSession>) {
        // Consumed at most once: onRunning or endFailed clears it before calling it.
        launchCallback = callback
        setState(RealtimeMinutesState.CREATING)
        QuabezoTraceUtils.i(TAG, "[launch] sessionId=$sessionId deviceId=${quabezoSession.deviceId} type=$deviceType " +
            "callRecording=$isCallRecording holdFid=$holdRecordFid")
        // teardown removes this listener under the same condition.
        if (observeServerPush) {
            QuabezoEventPushDispatcher.addNoteEventListener(notePushListener)
        }
        // The value "1" asks the device for incognito, any other value turns it off, and without
        // the attribute the device is not asked.
        request.attributes[ATTRIBUTE_ENABLE_INCOGNITO_MODE]?.let { value ->
            val enabled = value == SETTING_VALUE_ENABLED
            quabezoSession.setOneShotIncognitoMode(enabled, SyncIncognitoSettingsCallback(this, enabled))
        }
        // The capability query and the device start run at the same time;
        // configureRealtimeTaskIfReady acts only once both the capabilities and the task id are
        // there.
        languageGateway.query(QueryLanguageCapabilitiesCallback(this))
        quabezoSession.startRecording(StartDeviceRecordingCallback(this, quabezoSession))
    }

    /** Called with the device's recording fid: sets up the record task, the RTC task and the audio stream. */
    internal fun beginRecording(fid: Long, updateSubject: Boolean) {
        // Stored first so record task updates, notes and title sync use this fid.
        this.fid = fid
        // Base for the elapsed duration and for the task's start time and timestamp.
        recordStartMs = System.currentTimeMillis()
        // A device id that is not numeric becomes null in both task requests.
        val deviceIdValue = quabezoSession.deviceId.toLongOrNull()
        recordTaskGateway.createTask(
            CreateRecordTaskRequestModel().apply {
                accountType = request.accountType
                accountId = request.accountId
                deviceId = deviceIdValue
                this.fid = fid
                startTime = recordStartMs
                // The same state value recordTaskUpdate sends while running and not paused.
                state = 0
                timestamp = recordStartMs
                requestId = RpcHelper.buildRequestId()
                // realtime_asr is always "true" on creation; hold_fid is added only when a hold
                // fid was given.
                attributes = buildMap {
                    put(ATTRIBUTE_REALTIME_ASR, "true")
                    holdRecordFid?.let { put(ATTRIBUTE_HOLD_FID, it.toString()) }
                }
            },
            object : QNCallback<QuabezoRecordTaskReceipt> {
                // The location goes out only after the record task exists, because it is sent as
                // an update to that task.
                override fun onSuccess(value: QuabezoRecordTaskReceipt) = reportLocation()
                // Only logged: the RTC task below is created whether or not this succeeds.
                override fun onException(error: QNError) {
                    QuabezoTraceUtils.w(TAG, "createRecordTask failed code=", error.code)
                }
            },
        )
        // A blank title counts as no title.
        val title = _title.ifBlank { null }
        // With updateSubject set and no title, the earlier pendingFileTitle is kept. If that is
        // null, syncPendingFileTitle sends nothing.
        if (updateSubject || title != null) {
            // updateTitle changes the same fields from other threads.
            synchronized(this) {
                titleVersion++
                pendingFileTitle = title ?: pendingFileTitle
                pendingTitleFid = fid
            }
            syncPendingFileTitle()
        }
        // Read once, so every attribute comes from one snapshot even if updateTranslation replaces
        // the config meanwhile.
        val config = translationConfig
        taskGateway.createTask(
            CreateRtcTranslateTaskRequestModel().apply {
                deviceId = deviceIdValue
                hardwareEdition = quabezoSession.hardwareEdition
                accountType = request.accountType
                accountId = request.accountId
                requestId = RpcHelper.buildRequestId()
                reuseExisting = reuseExistingRtcTask
                // Map plus lets the right side win, so a caller attribute with the same key, such
                // as "scene", replaces the built one. Targets [en, ja] become the text
                // ["en","ja"], and an empty list becomes [].
                attributes = linkedMapOf(
                    "fid" to fid.toString(),
                    "scene" to request.scene.ifBlank { sceneOf(config.mode) },
                    "sourceLanguage" to config.sourceLanguage,
                    "targetLanguages" to config.targetLanguages.joinToString(",", "[", "]") { "\"$it\"" },
                ) + request.attributes
            },
            object : QNCallback<QuabezoRealtimeTaskReceipt> {
                override fun onSuccess(value: QuabezoRealtimeTaskReceipt) = openBackend(value)
                // Ends the session as failed; endFailed also reports the error to the pending
                // launch callback.
                override fun onException(error: QNError) = failDeviceStart(this@QuabezoRealtimeMinutesSession, error.code, error.reason)
            },
        )
    }

    private fun openBackend(receipt: QuabezoRealtimeTaskReceipt) {
        // A session that ended while the task was being created ignores the receipt and opens no
        // backend.
        if (!isAlive(this)) return
        _taskId = receipt.taskId
        _confId = receipt.confId
        val session = backend.createSession(
            sessionId,
            request,
            RtcTranslateTaskDescriptor(
                taskId = receipt.taskId,
                confId = receipt.confId,
                confStartTime = receipt.confStartTime,
                keepAlivePeriodSecond = receipt.keepAlivePeriodSecond,
                confToken = receipt.confToken,
                confConfig = receipt.confConfig,
                dalveVexAccessInfo = receipt.dalveVexAccessInfo,
            ),
            BackendListener(),
        )
        // Stored before start so the stream callback and writeAudio can reach it.
        backendSession = session
        session.start()
        // Chunks that arrive before backendSession is set are counted as dropped.
        startStream()
        // Returns without effect if the capabilities have not arrived yet.
        configureRealtimeTaskIfReady(this)
    }

    private fun startStream() {
        if (streaming) return
        streaming = true
        // Each chunk is dropped when there is no backend or the session is paused or ended.
        // Otherwise a copy of exactly len bytes goes to the backend, and a rejected write also
        // counts as dropped.
        quabezoSession.startRecordStream { pcm, len, format ->
            val backend = backendSession
            if (backend == null || paused || _state == RealtimeMinutesState.ENDED) {
                _droppedBytes += len
            } else if (backend.writeAudio(pcm.copyOf(len), RealtimeAudioFormat(format.codec, format.sampleRate, format.channels, format.bits))) {
                _sentBytes += len
            } else {
                _droppedBytes += len
            }
        }
    }

    private fun stopStream() {
        // Already stopped: the device is not told again.
        if (!streaming) return
        streaming = false
        quabezoSession.stopRecordStream()
    }

    private fun reportLocation() {
        // Without a location client no location is reported.
        val client = locationClient ?: return
        client.startOnceLocation(object : QuabezoLocationCallback {
            override fun onSuccess(location: QuabezoLocation) {
                // An invalid fix, or no recording fid yet, sends nothing; a location failure is
                // also ignored.
                if (!location.isValid || fid <= 0L) return
                recordTaskGateway.updateTask(
                    recordTaskUpdate().apply {
                        this.location = LocationDTO().apply {
                            title = location.title
                            desc = location.description
                            longitude = location.longitude
                            latitude = location.latitude
                        }
                    },
                    EMPTY_QN_CALLBACK,
                )
            }

            override fun onFailure(code: String, message: String) = Unit
        })
    }

    private fun recordTaskUpdate(): UpdateRecordTaskRequestModel = UpdateRecordTaskRequestModel().apply {
        accountType = request.accountType
        accountId = request.accountId
        deviceId = quabezoSession.deviceId.toLongOrNull()
        fid = this@QuabezoRealtimeMinutesSession.fid
        // ENDED is checked before paused; endSession also clears paused, so an ended session
        // reports 2 and never 5.
        state = when {
            _state == RealtimeMinutesState.ENDED -> 2
            paused -> 5
            else -> 0
        }
        stateCode = 0
        timestamp = System.currentTimeMillis()
        requestId = RpcHelper.buildRequestId()
        // The duration is 0 unless the session is RUNNING (see currentElapsedDurationMs).
        updateParams = mapOf(
            ATTRIBUTE_REALTIME_ASR to realtimeAsr.toString(),
            "duration" to currentElapsedDurationMs().toString(),
        )
    }

    internal fun setRealtimeAsr(enabled: Boolean) {
        realtimeAsr = enabled
    }

    /** Sends the record task's current state; restartIfNeeded also restarts a stopped audio stream. */
    internal fun syncRecordTask(restartIfNeeded: Boolean) {
        // Before recording starts there is no record task to update.
        if (fid <= 0L) return
        // The stream restarts only for a running, unpaused session.
        if (restartIfNeeded && !paused && _state == RealtimeMinutesState.RUNNING) startStream()
        recordTaskGateway.updateTask(recordTaskUpdate(), EMPTY_QN_CALLBACK)
    }

    /** Keeps the config's languages to those the capabilities offer; OFF or unknown capabilities pass through. */
    internal fun resolveTranslationConfig(config: RealtimeTranslationConfig): RealtimeTranslationConfig {
        // For example: mode REALTIME, targets [en, fr], offered keys {en, ja} gives targets [en].
        // An empty offered set lets every target through.
        val caps = languageCapabilities ?: return config
        if (config.mode == RealtimeTranslationMode.OFF) return config
        val offered = if (config.mode == RealtimeTranslationMode.BIDIRECTIONAL) caps.bidirectionalLanguages else caps.targetLanguages
        val keys = offered.map { it.key }.toSet()
        val targets = config.targetLanguages.filter { keys.isEmpty() || it in keys }
        // The source is kept if offered; otherwise the default source is used, or the config's own
        // source when the default is blank.
        val source = config.sourceLanguage.takeIf { source -> caps.sourceLanguages.any { it.key == source } }
            ?: caps.defaultSourceLanguage.ifBlank { config.sourceLanguage }
        // With no target left the config falls back to OFF with an empty target list.
        return if (targets.isEmpty()) config.copy(mode = RealtimeTranslationMode.OFF, sourceLanguage = source, targetLanguages = emptyList())
        else config.copy(sourceLanguage = source, targetLanguages = targets)
    }

    internal fun translationTaskUpdate(config: RealtimeTranslationConfig) = UpdateRtcTranslateTaskRequestModel().apply {
        deviceId = quabezoSession.deviceId.toLongOrNull()
        hardwareEdition = quabezoSession.hardwareEdition
        accountType = request.accountType
        accountId = request.accountId
        requestId = RpcHelper.buildRequestId()
        rtcTranslateTaskId = _taskId
        // A blank source is sent as null, and OFF sends no target list.
        sourceLanguage = config.sourceLanguage.takeIf { it.isNotBlank() }
        targetLanguage = if (config.mode == RealtimeTranslationMode.OFF) null else config.targetLanguages
        scene = sceneOf(config.mode)
    }

    override fun updateTranslation(config: RealtimeTranslationConfig, callback: RealtimeMinutesSettingCallback) {
        val statCallback = RealtimeSettingStatistics.translation(config, callback)
        // Refused while the session is ending or ended, or while another translation update is in
        // flight. Every outcome goes through statCallback rather than callback.
        if (!isAlive(this) || translationUpdatePending) {
            statCallback.onFailure(QNError(ERROR_TRANSLATION_CONFIG, "translation update is unavailable"))
            return
        }
        val resolved = resolveTranslationConfig(config)
        // A request for translation whose languages are all unoffered fails, rather than quietly
        // turning translation off.
        if (config.mode != RealtimeTranslationMode.OFF && resolved.targetLanguages.isEmpty()) {
            statCallback.onFailure(QNError(ERROR_TRANSLATION_CONFIG, "target language is empty"))
            return
        }
        if (_taskId <= 0L) {
            // Applied to the task once it exists, by configureRealtimeTaskIfReady.
            translationConfig = resolved
            statCallback.onSuccess()
            return
        }
        // The pending flag is set before the request, so a second update is refused until it is
        // cleared.
        translationUpdatePending = true
        taskGateway.updateTask(translationTaskUpdate(resolved), ApplyTranslationCallback(this, statCallback, resolved))
    }

    /** Turns voice broadcast on or off in the backend; resumeAfter keeps the pending wish for a later resume. */
    internal fun applyVoiceBroadcast(
        enabled: Boolean,
        config: RealtimeTranslationConfig,
        callback: RealtimeMinutesSettingCallback,
        resumeAfter: Boolean,
    ) {
        // With resumeAfter true the recorded wish is left as it was.
        if (!resumeAfter) voiceBroadcastPending = enabled
        val backend = backendSession
        // Without a backend, or when it can't broadcast, the call fails without reaching the
        // backend.
        if (backend == null || !backend.supportsVoiceBroadcast) {
            callback.onFailure(QNError(ERROR_VOICE_BROADCAST_UNAVAILABLE, "voice broadcast is not available"))
            return
        }
        backend.setVoiceBroadcastEnabled(enabled, config, object : RealtimeMinutesSettingCallback {
            override fun onSuccess() {
                setVoiceBroadcast(enabled)
                callback.onSuccess()
            }

            override fun onFailure(error: QNError) {
                // A failed enable forces the state off; a failed disable leaves the state as it
                // was.
                if (enabled) setVoiceBroadcast(false)
                callback.onFailure(error)
            }
        }, request.audioOutputMode)
    }

    private fun setVoiceBroadcast(enabled: Boolean) {
        // Listeners hear only real changes.
        if (_voiceBroadcastEnabled == enabled) return
        _voiceBroadcastEnabled = enabled
        voiceBroadcastListeners.forEach { it.onVoiceBroadcastChanged(this, enabled) }
    }

    override fun setVoiceBroadcastEnabled(enabled: Boolean, callback: RealtimeMinutesSettingCallback) {
        // Enabling with translation OFF is refused, but voiceBroadcastPending remembers the
        // request.
        if (enabled && translationConfig.mode == RealtimeTranslationMode.OFF) {
            voiceBroadcastPending = true
            callback.onFailure(QNError(ERROR_VOICE_BROADCAST_UNAVAILABLE, "voice broadcast requires active translation"))
            return
        }
        applyVoiceBroadcast(enabled, translationConfig, callback, resumeAfter = false)
    }

    override fun loadVoiceBroadcastOptions(callback: com.obtaren.qwnote.paas.record.RealtimeVoiceBroadcastOptionsCallback) {
        val backend = backendSession
        // Options need both a backend and active translation.
        if (backend == null || translationConfig.mode == RealtimeTranslationMode.OFF) {
            callback.onFailure(ERROR_VOICE_BROADCAST_UNAVAILABLE, "voice broadcast requires active translation")
            return
        }
        backend.loadVoiceBroadcastOptions(translationConfig, callback)
    }

    override fun setIncognitoSettings(
        enabled: Boolean,
        retainTranscript: Boolean,
        alwaysEnabled: Boolean?,
        callback: RealtimeMinutesSettingCallback,
    ) {
        // The record task needs the recording fid, so incognito can't change before recording
        // starts or after the session ends.
        if (fid <= 0L || !isAlive(this)) {
            callback.onFailure(QNError(ERROR_INCOGNITO_CONTEXT, "A1 recording context is unavailable"))
            return
        }
        recordTaskGateway.updateTask(
            recordTaskUpdate().apply {
                attributes = buildMap {
                    put(ATTRIBUTE_ENABLE_INCOGNITO_MODE, if (enabled) SETTING_VALUE_ENABLED else "0")
                    // Turning incognito off always sends transcribe "1". For example, enabled=true
                    // with retainTranscript=false sends mode "0"… no: mode "1" and transcribe "0".
                    put(ATTRIBUTE_ENABLE_INCOGNITO_TRANSCRIBE, if (retainTranscript || !enabled) SETTING_VALUE_ENABLED else "0")
                    // A null alwaysEnabled leaves that key out of the update.
                    if (alwaysEnabled != null) put(ATTRIBUTE_ALWAYS_INCOGNITO_MODE, if (alwaysEnabled) SETTING_VALUE_ENABLED else "0")
                }
            },
            object : QNCallback<Unit> {
                override fun onSuccess(value: Unit) {
                    // The local mode changes only after the server accepts the update.
                    applyIncognito(enabled)
                    callback.onSuccess()
                }

                override fun onException(error: QNError) = callback.onFailure(error)
            },
        )
    }

    private fun applyIncognito(enabled: Boolean) {
        // Listeners hear only real changes.
        if (_incognitoMode == enabled) return
        _incognitoMode = enabled
        incognitoListeners.forEach { it.onIncognitoModeChanged(this, enabled) }
    }

    override fun updateTitle(title: String): Boolean {
        // "  Weekly  " becomes "Weekly"; an empty title or an ended session returns false. An
        // unchanged title returns true without a sync or listener calls.
        val trimmed = title.trim()
        if (trimmed.isEmpty() || _state == RealtimeMinutesState.ENDED) return false
        if (_title == trimmed) return true
        _title = trimmed
        synchronized(this) {
            titleVersion++
            pendingFileTitle = trimmed
            // fid may still be 0 here. The sync then waits, and beginRecording sends the title
            // again with the real fid.
            pendingTitleFid = fid
        }
        syncPendingFileTitle()
        titleListeners.forEach { it.onTitleChanged(this, trimmed) }
        return true
    }

    /** Sends the pending title to the device file once a fid is known; SyncPendingFileTitleCallback settles it. */
    private fun syncPendingFileTitle() {
        val requestId: Long
        val title: String
        val targetFid: Long
        synchronized(this) {
            // With no pending title there is nothing to send.
            title = pendingFileTitle ?: return
            // The fid recorded with the title wins, so a title aimed at one recording is not sent
            // to another.
            targetFid = pendingTitleFid.takeIf { it > 0L } ?: fid
            // Nothing is sent without a fid, or when this version was already sent.
            if (targetFid <= 0L || syncedTitleVersion == titleVersion) return
            requestId = titleVersion
            // The version is marked sent before the request, so a concurrent call doesn't send it
            // twice. The version also serves as the request id that SyncPendingFileTitleCallback
            // gets.
            syncedTitleVersion = requestId
        }
        // A device id that is not numeric sends nothing.
        val deviceIdValue = quabezoSession.deviceId.toLongOrNull() ?: return
        fileTitleGateway.updateTitle(
            QuabezoRealtimeFileTitleRequest(request.accountType, request.accountId, deviceIdValue, targetFid, title),
            SyncPendingFileTitleCallback(this, requestId, title, targetFid),
        )
    }

    override fun currentElapsedDurationMs(timestampMs: Long): Long {
        // Outside RUNNING, or before recording starts, the duration is 0.
        if (_state != RealtimeMinutesState.RUNNING || recordStartMs <= 0L) return 0L
        val now = if (paused) pausedAtMs else timestampMs
        // Start 10_000, paused at 25_000 with 3_000 paused earlier gives 12_000, which stays fixed
        // while paused. The floor of 0 covers a clock that moved backwards.
        return (now - recordStartMs - pausedTotalMs).coerceAtLeast(0L)
    }

    /**
     * launch is the real entry point; start does nothing.
     */
    override fun start() = Unit

    override fun writeAudio(data: ByteArray, length: Int, format: RealtimeAudioFormat) {
        val backend = backendSession
        // Same accounting as the device stream, but this path does not check for ENDED.
        if (backend != null && !paused && backend.writeAudio(data.copyOf(length), format)) _sentBytes += length else _droppedBytes += length
    }

    override fun pause() {
        if (_state != RealtimeMinutesState.RUNNING || paused) return
        // Set first so the stream callback starts dropping chunks at once; pausedAtMs freezes the
        // duration.
        paused = true
        pausedAtMs = System.currentTimeMillis()
        backendSession?.pause()
        quabezoSession.recordOperation("pause", emptyCallback(this))
        // Sent after paused is set, so the update carries the paused state 5.
        syncRecordTask(restartIfNeeded = false)
        stateListeners.forEach { it.onPauseChanged(this, true) }
    }

    override fun resume() {
        if (_state != RealtimeMinutesState.RUNNING || !paused) return
        paused = false
        // Pausing at 25_000 and resuming at 31_000 adds 6_000.
        pausedTotalMs += System.currentTimeMillis() - pausedAtMs
        backendSession?.resume()
        quabezoSession.recordOperation("resume", emptyCallback(this))
        syncRecordTask(restartIfNeeded = true)
        stateListeners.forEach { it.onPauseChanged(this, false) }
    }

    override fun finish() = finish(true)

    /** Ends normally; stopDevice false leaves the device's recording running. */
    fun finish(stopDevice: Boolean) {
        // The state check and compareAndSet make repeated or racing end calls return early.
        if (_state == RealtimeMinutesState.ENDED || !finished.compareAndSet(false, true)) return
        // Set before the backend completes, so onCompleted ends with NORMAL.
        _endType = RealtimeMinutesEndType.NORMAL
        teardown()
        if (stopDevice && quabezoSession.protocolConnected) quabezoSession.stopRecording(emptyCallback(this))
        // Built while the state is still RUNNING, so the duration is live before state is forced
        // to 2.
        recordTaskGateway.updateTask(recordTaskUpdate().apply { state = 2 }, EMPTY_QN_CALLBACK)
        val backend = backendSession
        // With a backend, the session stays open until onCompleted or onFailure ends it.
        if (backend == null) endSession(RealtimeMinutesEndType.NORMAL) else backend.finish()
    }

    /** Ends this session without touching the device or the cloud tasks, for a replaced session. */
    fun finishLocally() {
        // End type is left unset and endSession records NORMAL; the backend is cancelled rather
        // than finished.
        if (_state == RealtimeMinutesState.ENDED || !finished.compareAndSet(false, true)) return
        teardown()
        backendSession?.cancel()
        endSession(RealtimeMinutesEndType.NORMAL)
    }

    override fun cancel() {
        if (_state == RealtimeMinutesState.ENDED || !finished.compareAndSet(false, true)) return
        // Cancel sends no record task update.
        teardown()
        if (quabezoSession.protocolConnected) quabezoSession.stopRecording(emptyCallback(this))
        backendSession?.cancel()
        endSession(RealtimeMinutesEndType.CANCELED)
    }

    override fun fail(code: String, message: String) {
        if (_state == RealtimeMinutesState.ENDED || !finished.compareAndSet(false, true)) return
        endFailed(code, message)
    }

    /** Also ends a session whose finish() waits for the backend, when the backend fails instead. */
    private fun endFailed(code: String, message: String) {
        // Callers set finished themselves; only the ENDED check guards here.
        if (_state == RealtimeMinutesState.ENDED) return
        // Error fields are set before endSession so state listeners can read them.
        _errorCode = code
        _errorMessage = message
        teardown()
        backendSession?.cancel()
        endSession(RealtimeMinutesEndType.FAILED)
        // Reported only if launch never reached RUNNING, and cleared first so it fires once.
        launchCallback?.let { launchCallback = null; it.onException(QNError(code, message)) }
    }

    /** The device object this session records on went away. */
    fun onDeviceDisconnected(session: QuabezoSession) {
        // Another device session's disconnect is ignored.
        if (session !== quabezoSession) return
        fail(QUABEZO_REALTIME_ERROR_DEVICE_DISCONNECTED, "A1 is disconnected")
    }

    /**
     * Stops the stream, the location request and the push listener; callers guard it with the
     * finished flag.
     */
    private fun teardown() {
        stopStream()
        locationClient?.cancel()
        if (observeServerPush) QuabezoEventPushDispatcher.removeNoteEventListener(notePushListener)
    }

    private fun setState(state: RealtimeMinutesState) {
        _state = state
        stateListeners.forEach { it.onStateChanged(this, state) }
    }

    private fun endSession(endType: RealtimeMinutesEndType) {
        // Check and set under the monitor, so racing end paths notify only once; listeners run
        // outside the lock.
        synchronized(this) {
            if (_state == RealtimeMinutesState.ENDED) return
            _endType = endType
            _state = RealtimeMinutesState.ENDED
            paused = false
        }
        stateListeners.forEach { it.onStateChanged(this, RealtimeMinutesState.ENDED) }
    }

    private fun onNotePush(note: RealtimeMinutesMark) {
        // Only notes for this recording's fid; with fid 0 every note is ignored.
        if (note.fid == fid && fid > 0L) handleNotePush(note)
    }

    private inner class BackendListener : RealtimeMinutesBackendListener {
        override fun onTaskCreated(taskId: Long, taskUuid: String, confId: String) {
            // A taskId of 0 or less, or a blank confId, leaves the value from openBackend in
            // place; taskUuid is always replaced.
            if (taskId > 0L) _taskId = taskId
            _taskUuid = taskUuid
            if (confId.isNotBlank()) _confId = confId
        }

        override fun onRunning() {
            // Ignored once ended; RUNNING is set once, and the launch callback is resolved once.
            if (_state == RealtimeMinutesState.ENDED) return
            if (_state != RealtimeMinutesState.RUNNING) setState(RealtimeMinutesState.RUNNING)
            launchCallback?.let { launchCallback = null; it.onSuccess(this@QuabezoRealtimeMinutesSession) }
        }

        override fun onTranscript(transcript: RealtimeTranscript) {
            // Stored before listeners run, so a listener reading transcripts sees it.
            transcriptList.add(transcript)
            transcriptListeners.forEach { it.onTranscript(this@QuabezoRealtimeMinutesSession, transcript) }
        }

        override fun onPaused() = Unit

        override fun onCompleted(result: RealtimeMinutesResult, audioFile: RealtimeMinutesAudioFile?) {
            // The result and audio file are stored before endSession so state listeners can read
            // them.
            _result = result
            _audioFile = audioFile
            // Teardown runs here only if no other end path has already run it.
            if (finished.compareAndSet(false, true)) teardown()
            endSession(_endType ?: RealtimeMinutesEndType.NORMAL)
        }

        override fun onFailure(code: String, message: String) {
            // set rather than compareAndSet, because this also has to end a session whose finish()
            // already set the flag and is waiting on the backend.
            finished.set(true)
            endFailed(code, message)
        }

        override fun onVoiceBroadcastResult(enabled: Boolean, success: Boolean) {
            // A failed result leaves the broadcast state unchanged.
            if (success) setVoiceBroadcast(enabled)
        }

        override fun onVoiceBroadcastStopped(error: QNError) = setVoiceBroadcast(false)
    }

    companion object {
        private const val TAG = "QuabezoRealtimeMinutes"
        /**
         * Enabled attributes carry "1" and disabled ones "0".
         */
        private const val SETTING_VALUE_ENABLED = "1"
        private const val ATTRIBUTE_ENABLE_INCOGNITO_MODE = "enable_incognito_mode"
        private const val ATTRIBUTE_ALWAYS_INCOGNITO_MODE = "always_incognito_mode"
        private const val ATTRIBUTE_ENABLE_INCOGNITO_TRANSCRIBE = "enable_incognito_transcribe"
        private const val ATTRIBUTE_REALTIME_ASR = "realtime_asr"
        private const val ATTRIBUTE_HOLD_FID = "hold_fid"
        private const val ERROR_TRANSLATION_CONFIG = "quabezo_realtime_translation_config"
        private const val ERROR_VOICE_BROADCAST_UNAVAILABLE = "quabezo_realtime_voice_broadcast_unavailable"
        private const val ERROR_INCOGNITO_CONTEXT = "quabezo_realtime_incognito_context"

        /**
         * For updates whose outcome is discarded.
         */
        private val EMPTY_QN_CALLBACK = object : QNCallback<Unit> {
            override fun onSuccess(value: Unit) = Unit
            override fun onException(error: QNError) = Unit
        }

        /**
         * For translation configs applied on the session's own behalf, with no caller to notify.
         */
        internal val emptySettingCallback = object : RealtimeMinutesSettingCallback {
            override fun onSuccess() = Unit
            override fun onFailure(error: QNError) = Unit
        }

        private fun sceneOf(mode: RealtimeTranslationMode) = when (mode) {
            RealtimeTranslationMode.BIDIRECTIONAL -> "real_time_translation"
            RealtimeTranslationMode.REALTIME -> "simultaneous_interpretation"
            RealtimeTranslationMode.OFF -> "transcription"
        }

        /**
         * False once ended or once any end path has begun.
         */
        internal fun isAlive(session: QuabezoRealtimeMinutesSession): Boolean =
            session._state != RealtimeMinutesState.ENDED && !session.finished.get()

        /** A device command whose outcome is only logged. */
        internal fun emptyCallback(session: QuabezoRealtimeMinutesSession): Callback<Unit> = object : Callback<Unit> {
            override fun onSuccess(t: Unit) = Unit
            override fun onException(code: String, msg: String) {
                QuabezoTraceUtils.w(TAG, "device command failed sessionId=", session.sessionId, " code=", code)
            }
        }

        /**
         * Goes through fail, so it ends the session at most once.
         */
        internal fun failDeviceStart(session: QuabezoRealtimeMinutesSession, code: String, message: String) = session.fail(code, message)

        /** Once the task exists and the capabilities are known, the task gets the resolved translation config. */
        internal fun configureRealtimeTaskIfReady(session: QuabezoRealtimeMinutesSession) {
            // Runs only with capabilities ready, a task id present and the session alive.
            if (!session.languageCapabilitiesReady || session._taskId <= 0L || !isAlive(session)) return
            val config = session.resolveTranslationConfig(session.translationConfig)
            // The resolved config is stored back, so capability limits also apply to later reads.
            session.translationConfig = config
            // With translation OFF, no task update is sent; the record task reports realtime ASR
            // on instead.
            if (config.mode == RealtimeTranslationMode.OFF) {
                session.setRealtimeAsr(true)
                session.syncRecordTask(restartIfNeeded = false)
                return
            }
            session.translationUpdatePending = true
            session.taskGateway.updateTask(
                session.translationTaskUpdate(config),
                ApplyTranslationCallback(session, emptySettingCallback, config),
            )
        }

        /** Applies the incognito mode the launch asked the device for, whatever the device answered. */
        internal fun syncDefaultIncognitoMode(session: QuabezoRealtimeMinutesSession, incognito: Boolean?) {
            // A null answer or an ended session changes nothing.
            if (incognito != null && isAlive(session)) session.applyIncognito(incognito)
        }
    }
}
