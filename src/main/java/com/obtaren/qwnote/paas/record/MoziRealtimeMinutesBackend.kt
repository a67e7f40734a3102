/*
 * Glue for a realtime minutes recorder built on the Mozi conference SDK, made of SDK callbacks and
 * small action objects that call into a shared MoziBackendSession. Successful SDK results are
 * usually posted through runOnMain before they touch session state. Control flows from conference
 * creation in ConfCreatedAction, to joinInternal, to JoinConfCallback, and then MarkJoinedAction
 * sets joined. Most actions first check the terminated, cancelled or finishRequested flags, so
 * callbacks that arrive after teardown or a finish request change nothing. Voice broadcast
 * failures carry a request id, so a result for a replaced request is dropped.
 */
package com.obtaren.qwnote.paas.record

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.alibaba.android.mozisdk.MoziSdk
import com.alibaba.android.mozisdk.SessionConfig
import com.alibaba.android.mozisdk.bean.AccountService
import com.alibaba.android.mozisdk.conf.ConfPreset
import com.alibaba.android.mozisdk.conf.ConfType
import com.alibaba.android.mozisdk.conf.IConfSession
import com.alibaba.android.mozisdk.conf.service.aiinterpreter.AiInterpreterService
import com.alibaba.android.mozisdk.request.JoinConfRequest
import com.alibaba.android.mozisdk.utils.DDCallback
import com.alibaba.android.mozisdk.utils.DDFailure
import com.alibaba.android.mozisdk.mozi.idl.models.aiinterpreter.AiInterpreterLanguage
import com.obtaren.qwnote.base.api.QNTrace
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.paas.record.MoziRealtimeMinutesBackend.MoziBackendSession
import com.obtaren.qwnote.paas.record.idl.TranscribeResult
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import owt.base.GrayConfigProvider
import owt.base.OwtSessionConfig
import owt.base.utils.GrayField

/**
 * The avatar and nick are always empty strings, and only the uid comes from the app's own account
 * service.
 */
internal class DefaultAccountService : AccountService {
    override fun getAvatarMediaId(): String = ""
    override fun getNick(): String = ""
    override fun getUid(): String =
        com.obtaren.qwnote.account.AccountService.getInstance().currentAccountId().orEmpty()
}

/**
 * Both outcomes are only traced, so a failed close leaves no session state changed.
 */
internal class CloseCallback(private val confId: String) : DDCallback<Any> {
    override fun onFail(failure: DDFailure?) {
        MoziRealtimeMinutesBackend.trace("[finish] close failed code=${failure?.errCode} message=${failure?.errMsg}")
    }

    override fun onSuccess(result: Any?) {
        MoziRealtimeMinutesBackend.trace("[finish] remote conference closed confId=$confId")
    }
}

/** Forces the listed gray switches on; every other key keeps its default. */
internal class ConfigProvider : GrayConfigProvider {
    override fun getBoolean(key: String?, platform: GrayField.Platform?, defaultValue: Boolean): Boolean {
        return when (key) {
            SessionConfig.GrayKey.COMPAT_ONE_RTC_260829.key -> true
            OwtSessionConfig.GrayKey.COMPAT_OKHTTP_UPGRADE_260929.key -> true
            OwtSessionConfig.GrayKey.OPT_FLASH_BLUETOOTH_ADAPT.key -> true
            else -> defaultValue
        }
    }

    /**
     * Delegates to the key-based overload, so the same forced switches apply whichever lookup form
     * the SDK uses.
     */
    override fun getBoolean(field: GrayField): Boolean {
        return getBoolean(field.key(), field.platform(), field.defaultValue())
    }

    /**
     * No string switch is overridden, and the caller's default is always returned.
     */
    override fun getString(key: String?, platform: GrayField.Platform?, defaultValue: String?): String? = defaultValue
}

internal class MarkJoinedAction(private val session: MoziBackendSession) : () -> Unit {
    override fun invoke() {
        // A join success that lands after the session was terminated does not flip joined or
        // notify the session.
        if (!session.terminated) {
            session.joined = true
            session.onConfJoined()
        }
    }
}

internal class JoinConfCallback(private val session: MoziBackendSession) : DDCallback<Any> {
    override fun onFail(failure: DDFailure?) {
        // A failure goes to the session straight from the callback, while success is first posted
        // through runOnMain.
        session.failWithSdkFailure("realtime_join_conf_failed", failure)
    }

    override fun onSuccess(result: Any?) {
        session.runOnMain(MarkJoinedAction(session))
    }
}

internal class ConfCreatedAction(
    private val backendSession: MoziBackendSession,
    private val confSession: IConfSession?
) : () -> Unit {
    override fun invoke() {
        // A cancelled, terminated or finishing session and a null conference all fall through to
        // the cleanup below.
        if (!backendSession.cancelled && !backendSession.terminated && !backendSession.finishRequested) {
            val session = confSession
            if (session != null) {
                backendSession.bindSession(session)
                // bindSession has already run, so this failure happens with the conference bound.
                // A taskId of 0 or below means creation yielded no usable task.
                if (backendSession.taskId <= 0L) {
                    backendSession.failWith(
                        "realtime_invalid_task",
                        "taskId is empty after createConf"
                    )
                    return
                }
                // joined stays false here and is set only when JoinConfCallback succeeds and
                // MarkJoinedAction runs.
                session.joinInternal(JoinConfCallback(backendSession))
                backendSession.onJoinStarted()
                return
            }
        }
        // If creation was cancelled but a conference came back, it is destroyed without reporting
        // a failure. Only a null conference is reported.
        confSession?.destroy()
        if (confSession == null) {
            backendSession.failWith("realtime_create_conf_failed", "createConf returned null")
        }
    }
}

internal class FinishOnMainThreadAction(private val session: MoziBackendSession) : () -> Unit {
    override fun invoke() {
        session.finishOnMainThread()
    }
}

internal class PauseOnMainThreadAction(private val session: MoziBackendSession) : () -> Unit {
    override fun invoke() {
        session.pauseOnMainThread()
    }
}

internal class ResumeOnMainThreadAction(private val session: MoziBackendSession) : () -> Unit {
    override fun invoke() {
        // If finish was requested or the session ended, resume is ignored.
        if (!session.terminated && !session.finishRequested) {
            if (session.confSession != null) {
                session.resumeRecording()
                // activeSegmentStart is set only when it is 0, so a repeated resume keeps the
                // original segment start rather than restarting the timer.
                synchronized(session.stateLock) {
                    // Start of the current recording segment, in elapsed realtime.
                    if (session.activeSegmentStart == 0L) {
                        session.activeSegmentStart = SystemClock.elapsedRealtime()
                    }
                }
                session.listener.onRunning()
            } else if (session.ownsConf && !session.confCreating) {
                // With no conference bound or being created, a session that owns its conference
                // starts one on resume instead, passing false.
                session.startConference(false)
            }
        }
    }
}

internal class TranscriptPushHandler(private val session: MoziBackendSession) : (TranscribeResult) -> Unit {
    override fun invoke(result: TranscribeResult) {
        // Pushes are ignored after termination and before a positive taskId exists, because the
        // parser needs the task id.
        if (!session.terminated && session.taskId > 0L) {
            val transcript = try {
                // A null result is dropped silently, while malformed JSON is traced and dropped.
                parseMoziRealtimeTranscript(result, session.taskId)
            } catch (e: JSONException) {
                MoziRealtimeMinutesBackend.trace("[push] invalid transcript payload objectType=86000")
                return
            } ?: return
            session.listener.onTranscript(transcript)
        }
    }
}

internal class AccessInfoJoinFailureAction(
    private val failure: DDFailure?,
    private val session: MoziBackendSession,
    private val descriptor: RtcTranslateTaskDescriptor
) : () -> Unit {
    override fun invoke() {
        MoziRealtimeMinutesBackend.trace("[joinRtcTranslateTask] failed code=${failure?.errCode} message=${failure?.errMsg}")
        // The access-info and receipt join paths share this failure handling and differ only in
        // their trace text.
        MoziBackendSession.handleJoinFailure(failure, session, descriptor)
    }
}

internal class AccessInfoJoinSuccessAction(
    private val session: MoziBackendSession,
    private val confSession: IConfSession
) : () -> Unit {
    override fun invoke() {
        // Both join paths end in onRtcTranslateTaskJoined with the joined conference.
        session.onRtcTranslateTaskJoined(confSession)
    }
}

internal class ReceiptJoinFailureAction(
    private val failure: DDFailure?,
    private val session: MoziBackendSession,
    private val descriptor: RtcTranslateTaskDescriptor
) : () -> Unit {
    override fun invoke() {
        MoziRealtimeMinutesBackend.trace(
            "[4G][joinTrace] joinRtcTranslateTaskWithReceipt onFail errCode=${failure?.errCode} errMsg=${failure?.errMsg} confId=${descriptor.confId}"
        )
        MoziBackendSession.handleJoinFailure(failure, session, descriptor)
    }
}

internal class ReceiptJoinSuccessAction(
    private val session: MoziBackendSession,
    private val confSession: IConfSession
) : () -> Unit {
    override fun invoke() {
        session.onRtcTranslateTaskJoined(confSession)
    }
}

internal class PausedNotifyAction(private val session: MoziBackendSession) : () -> Unit {
    override fun invoke() {
        // The pause notice is suppressed once finish is requested, so listeners do not see a pause
        // during shutdown.
        if (!session.terminated && !session.finishRequested) {
            session.listener.onPaused()
        }
    }
}

internal class VoiceBroadcastLanguageQueryFailureAction(
    private val session: MoziBackendSession,
    private val requestId: Int,
    private val confSession: IConfSession,
    private val service: AiInterpreterService,
    private val callback: VoiceBroadcastCallback,
    private val failure: DDFailure?
) : () -> Unit {
    override fun invoke() {
        // A newer request has replaced this one; its own result will be reported instead.
        if (!session.isVoiceBroadcastRequestActive(requestId)) {
            return
        }
        // Detaching comes before clearing the request, and after clearing,
        // isVoiceBroadcastRequestActive reports false for this id.
        session.detachAiInterpreter(confSession, service)
        session.clearVoiceBroadcastRequest(requestId)
        // A null or blank SDK code falls back to a fixed code. For example, errCode "" or "  "
        // becomes "realtime_voice_broadcast_language_query_failed", and the message falls back the
        // same way.
        val errCode = failure?.errCode?.takeIf { it.isNotBlank() }
            ?: "realtime_voice_broadcast_language_query_failed"
        val message = failure?.errMsg?.takeIf { it.isNotBlank() }
            ?: "voice broadcast language query failed"
        callback.onFailure(QNError(errCode, message))
    }
}

/**
 * Records realtime minutes in a Mozi conference: a new one it creates for a phone recording, or the
 * one of an RTC translate task it joins. Transcripts come from FlashTranscriptSyncHandler pushes.
 */
internal class MoziRealtimeMinutesBackend : RealtimeMinutesBackend, RtcTranslateTaskRealtimeMinutesBackend {
    override fun createSession(
        sessionId: String,
        request: RealtimeMinutesRequest,
        listener: RealtimeMinutesBackendListener
    ): RealtimeMinutesBackendSession = MoziBackendSession(request, null, listener)

    override fun createSession(
        sessionId: String,
        request: RealtimeMinutesRequest,
        rtcTranslateTask: RtcTranslateTaskDescriptor,
        listener: RealtimeMinutesBackendListener
    ): RealtimeMinutesBackendSession = MoziBackendSession(request, rtcTranslateTask, listener)

    /**
     * State is changed on the main thread; SDK callbacks post there through runOnMain first.
     */
    internal class MoziBackendSession(
        private val request: RealtimeMinutesRequest,
        private val rtcTranslateTask: RtcTranslateTaskDescriptor?,
        val listener: RealtimeMinutesBackendListener,
    ) : RealtimeMinutesBackendSession {
        val stateLock = Any()
        @Volatile var terminated = false
        @Volatile var cancelled = false
        @Volatile var finishRequested = false
        @Volatile var joined = false
        @Volatile var rtcTaskPresent = false
        var activeSegmentStart = 0L
        @Volatile var confSession: IConfSession? = null
        @Volatile var confCreating = false
        @Volatile var taskId = 0L
        @Volatile var taskUuid = ""
        val ownsConf = rtcTranslateTask == null
        var externalOutput: MoziExternalBroadcastOutput? = null
        var stereoOutput: MoziStereoBroadcastOutput? = null
        @Volatile var voiceBroadcastEnabled = false
        @Volatile var voicePcmOutputFactory: RealtimeVoicePcmOutputFactory? = null
        private var started = false
        private var immediateStart = true
        private var recordedDurationMs = 0L
        private var audioFile: File? = null
        private var voiceGeneration = 0
        private var activeVoiceGeneration = 0
        private var lastOutputMode = request.audioOutputMode
        private val transcriptHandler = TranscriptPushHandler(this)
        private val selectionStore by lazy { RealtimeVoiceSelectionStore(context, request.accountId) }
        private val usesExternalAudio = request.audioSource == RealtimeAudioSource.EXTERNAL_PCM

        override val supportsVoiceBroadcast: Boolean
            get() = true

        override fun start() = runOnMain {
            if (terminated || started) return@runOnMain
            started = true
            FlashTranscriptSyncHandler.addListener(transcriptHandler)
            if (rtcTranslateTask != null) joinRtcTranslateTask(rtcTranslateTask) else startConference(true)
        }

        override fun pause() = runOnMain(PauseOnMainThreadAction(this))

        override fun resume() = runOnMain(ResumeOnMainThreadAction(this))

        override fun finish() = runOnMain(FinishOnMainThreadAction(this))

        override fun cancel() = runOnMain {
            if (terminated) return@runOnMain
            cancelled = true
            terminated = true
            cleanup(closePaas = true)
        }

        override fun writeAudio(data: ByteArray, format: RealtimeAudioFormat): Boolean {
            val conf = confSession ?: return false
            if (!usesExternalAudio || terminated || !joined) return false
            return conf.writeExternalAudio(data, format.sampleRate, format.channels)
        }

        override fun setVoicePcmOutputFactory(factory: RealtimeVoicePcmOutputFactory?): Boolean {
            voicePcmOutputFactory = factory
            return true
        }

        override fun loadVoiceBroadcastOptions(
            config: RealtimeTranslationConfig,
            callback: RealtimeVoiceBroadcastOptionsCallback,
        ) {
            val failure = FailureCallbackRef(callback)
            val service = confSession?.aiInterpreterService
                ?: return failure("realtime_voice_broadcast_unavailable", "conference is not joined")
            service.querySupportLanguages(object : DDCallback<List<AiInterpreterLanguage>> {
                override fun onSuccess(result: List<AiInterpreterLanguage>?) = runOnMain {
                    VoiceBroadcastLanguageMapper(callback, this@MoziBackendSession)(config.targetLanguages, result.orEmpty())
                }

                override fun onFail(failure: DDFailure?) = runOnMain {
                    failure(
                        failure?.errCode?.takeIf { it.isNotBlank() } ?: "realtime_voice_broadcast_language_query_failed",
                        failure?.errMsg?.takeIf { it.isNotBlank() } ?: "voice broadcast language query failed",
                    )
                }
            })
        }

        override fun setVoiceBroadcastEnabled(
            enabled: Boolean,
            config: RealtimeTranslationConfig,
            callback: RealtimeMinutesSettingCallback,
            audioOutputMode: AudioOutputMode,
        ) = runOnMain {
            val wrapped = VoiceBroadcastCallback(this, enabled, callback)
            val conf = confSession
            val service = conf?.aiInterpreterService
            if (terminated || conf == null || service == null) {
                wrapped.onFailure(QNError("realtime_voice_broadcast_unavailable", "conference is not joined"))
                return@runOnMain
            }
            val generation = ++voiceGeneration
            if (!enabled) {
                activeVoiceGeneration = 0
                disableVoiceBroadcastFor(conf, service)
                wrapped.onSuccess()
                return@runOnMain
            }
            disableVoiceBroadcastFor(conf, service)
            activeVoiceGeneration = generation
            voiceBroadcastEnabled = true
            lastOutputMode = audioOutputMode
            val codes = config.targetLanguages
            val count = when {
                voicePcmOutputFactory != null -> 1
                audioOutputMode == AudioOutputMode.DUAL_TRACK -> 2
                else -> codes.size
            }
            service.querySupportLanguages(object : DDCallback<List<AiInterpreterLanguage>> {
                override fun onSuccess(result: List<AiInterpreterLanguage>?) = runOnMain(
                    VoiceBroadcastEnableTask(
                        this@MoziBackendSession, generation, codes, count, conf, service, wrapped, config,
                        audioOutputMode, request.scene, result,
                    )
                )

                override fun onFail(failure: DDFailure?) = runOnMain(
                    VoiceBroadcastLanguageQueryFailureAction(this@MoziBackendSession, generation, conf, service, wrapped, failure)
                )
            })
        }

        override fun updateVoiceBroadcastSelections(
            config: RealtimeTranslationConfig,
            selections: Map<String, String>,
            callback: RealtimeMinutesSettingCallback,
        ) {
            selectionStore.save(selections)
            if (voiceBroadcastEnabled) setVoiceBroadcastEnabled(true, config, callback, lastOutputMode)
            else callback.onSuccess()
        }

        fun startConference(immediate: Boolean) {
            confCreating = true
            immediateStart = immediate
            val preset = ConfPreset().apply { micOpen = !usesExternalAudio }
            MoziSdk.createConf(request.title, preset, object : DDCallback<IConfSession> {
                override fun onSuccess(result: IConfSession?) = runOnMain(ConfCreatedAction(this@MoziBackendSession, result))

                override fun onFail(failure: DDFailure?) = failWithSdkFailure("realtime_create_conf_failed", failure)
            })
        }

        private fun joinRtcTranslateTask(descriptor: RtcTranslateTaskDescriptor) {
            val receipt = descriptor.is4GDevice
            val joinRequest = if (receipt) {
                createRtcTranslateTaskReceiptJoinRequest(descriptor, usesExternalAudio, request.multiClientJoin)
            } else {
                createRtcTranslateTaskJoinRequest(descriptor, usesExternalAudio, request.multiClientJoin)
            }
            MoziSdk.joinConf(joinRequest, object : DDCallback<IConfSession> {
                override fun onSuccess(result: IConfSession?) {
                    if (result == null) return onFail(null)
                    runOnMain(
                        if (receipt) ReceiptJoinSuccessAction(this@MoziBackendSession, result)
                        else AccessInfoJoinSuccessAction(this@MoziBackendSession, result)
                    )
                }

                override fun onFail(failure: DDFailure?) = runOnMain(
                    if (receipt) ReceiptJoinFailureAction(failure, this@MoziBackendSession, descriptor)
                    else AccessInfoJoinFailureAction(failure, this@MoziBackendSession, descriptor)
                )
            })
        }

        fun bindSession(session: IConfSession) {
            confSession = session
            taskId = session.taskId
            taskUuid = session.taskUuid
            listener.onTaskCreated(taskId, taskUuid, session.confId)
        }

        fun onJoinStarted() {
            trace("[start] joining confId=${confSession?.confId} taskId=$taskId")
        }

        fun onConfJoined() {
            val conf = confSession ?: return
            if (ownsConf) {
                val file = File(context.filesDir, "realtime_minutes/$taskId.pcm")
                if (conf.startRecordFile(file)) audioFile = file
            }
            runOnMain(RecordStartAction(this, immediateStart))
        }

        fun onRtcTranslateTaskJoined(session: IConfSession) {
            val descriptor = rtcTranslateTask ?: return
            if (terminated) {
                session.destroy()
                return
            }
            confSession = session
            taskId = descriptor.taskId
            // A device's task names no minutes; the conference it joined records into them.
            taskUuid = descriptor.taskUuid.ifBlank { session.taskUuid }
            joined = true
            listener.onTaskCreated(taskId, taskUuid, descriptor.confId)
            if (descriptor.is4GDevice && request.targetLanguages.isNotEmpty()) {
                val config = RealtimeTranslationConfig(
                    RealtimeTranslationMode.REALTIME,
                    request.sourceLanguage,
                    request.targetLanguages,
                )
                setVoiceBroadcastEnabled(true, config, AutoTtsSubscribeCallback(config), request.audioOutputMode)
            }
            runOnMain(RecordStartAction(this, true))
        }

        fun markRunning() {
            resumeRecording()
            synchronized(stateLock) {
                if (activeSegmentStart == 0L) activeSegmentStart = SystemClock.elapsedRealtime()
            }
            listener.onRunning()
        }

        fun resumeRecording() {
            confSession?.setMicMuted(false)
        }

        fun pauseOnMainThread() {
            if (terminated || finishRequested || confSession == null) return
            confSession?.setMicMuted(true)
            closeSegment()
            runOnMain(PausedNotifyAction(this))
        }

        fun finishOnMainThread() {
            if (terminated || finishRequested) return
            finishRequested = true
            closeSegment()
            val conf = confSession
            if (ownsConf && conf != null) conf.close(CloseCallback(conf.confId))
            runOnMain(CompleteOnMainThreadRef(this))
        }

        fun stopAudioFile(): RealtimeMinutesAudioFile? {
            confSession?.stopRecordFile()
            val file = audioFile ?: return null
            audioFile = null
            if (!file.isFile || file.length() <= 0L) return null
            val fid = taskId.takeIf { it > 0L } ?: System.currentTimeMillis()
            return RealtimeMinutesAudioFile(fid, file.absolutePath, recordedDurationMs, file.length())
        }

        fun failWith(code: String, message: String) {
            trace("[fail] code=$code message=$message")
            failSession(code, message)
        }

        fun failWithSdkFailure(code: String, failure: DDFailure?) = runOnMain {
            failWith(code, failure?.errMsg?.takeIf { it.isNotBlank() } ?: code)
        }

        fun failSession(code: String, message: String) {
            if (terminated) return
            terminated = true
            cleanup(closePaas = true)
            listener.onFailure(code, message)
        }

        /**
         * closePaas also closes the conference on the server, when this session created it.
         */
        fun cleanup(closePaas: Boolean) {
            FlashTranscriptSyncHandler.removeListener(transcriptHandler)
            externalOutput?.close()
            externalOutput = null
            stereoOutput?.close()
            stereoOutput = null
            activeVoiceGeneration = 0
            val conf = confSession ?: return
            confSession = null
            joined = false
            if (closePaas && ownsConf) conf.close(CloseCallback(conf.confId)) else conf.destroy()
        }

        fun isVoiceGenerationActive(generation: Int): Boolean = !terminated && activeVoiceGeneration == generation

        fun clearVoiceBroadcastIfGeneration(generation: Int) {
            if (activeVoiceGeneration == generation) activeVoiceGeneration = 0
        }

        fun isVoiceBroadcastRequestActive(requestId: Int): Boolean = isVoiceGenerationActive(requestId)

        fun clearVoiceBroadcastRequest(requestId: Int) = clearVoiceBroadcastIfGeneration(requestId)

        fun detachAiInterpreter(session: IConfSession, service: AiInterpreterService) =
            disableVoiceBroadcastFor(session, service)

        fun disableVoiceBroadcastFor(session: IConfSession, service: AiInterpreterService) {
            service.unsubscribeInterpreting()
            externalOutput?.close()
            externalOutput = null
            if (stereoOutput != null) session.audioDeviceCtl?.muteRender(false)
            stereoOutput?.close()
            stereoOutput = null
            session.enableAudioPlay(false)
            voiceBroadcastEnabled = false
        }

        /**
         * With the stereo output the app plays the translation itself, so the conference's own
         * rendering is muted.
         */
        fun muteAudioOnBind(session: IConfSession) {
            if (stereoOutput != null) session.audioDeviceCtl?.muteRender(true)
        }

        /**
         * The stored choice wins when the language still offers it, else the first usable voice.
         */
        fun selectVoiceIdFor(languageCode: String, language: AiInterpreterLanguage): String? {
            val voiceIds = language.supportVoices.orEmpty().mapNotNull { it.voiceId?.takeIf(String::isNotBlank) }
            val stored = selectionStore.selectedVoiceId(languageCode)
            return stored.takeIf { it in voiceIds } ?: voiceIds.firstOrNull()
        }

        fun runOnMain(action: () -> Unit) {
            mainHandler.post(action)
        }

        fun runOnMainThread(action: () -> Unit) = runOnMain(action)

        private fun closeSegment() {
            synchronized(stateLock) {
                if (activeSegmentStart > 0L) {
                    recordedDurationMs += SystemClock.elapsedRealtime() - activeSegmentStart
                    activeSegmentStart = 0L
                }
            }
        }

        companion object {
            fun handleJoinFailure(failure: DDFailure?, session: MoziBackendSession, descriptor: RtcTranslateTaskDescriptor) {
                session.failWith(
                    failure?.errCode?.takeIf { it.isNotBlank() } ?: "realtime_join_conf_failed",
                    failure?.errMsg?.takeIf { it.isNotBlank() } ?: "join conference ${descriptor.confId} failed",
                )
            }
        }
    }

    companion object {
        private const val TAG = "MoziRealtimeMinutesBackend"
        private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

        lateinit var context: Context
            private set

        fun installContext(context: Context) {
            this.context = context.applicationContext
            MoziSdk.init(this.context, DefaultAccountService(), ConfigProvider())
        }

        fun trace(message: String) {
            QNTrace.i("mozi_conf", TAG, message)
        }
    }
}

/*
 * Turns Mozi transcription events into RealtimeTranscript values and builds the JoinConfRequest
 * for joining an RTC translate conference. The parser drops events for other tasks, non-text
 * events, and empty or blank text. The join builder patches the conference config JSON and then
 * attaches it with the token.
 */
internal fun parseMoziRealtimeTranscript(result: TranscribeResult, expectedTaskId: Long): RealtimeTranscript? {
    // Event 4 carries transcription text
    if (result.taskId != expectedTaskId || result.eventEnum != 4) return null
    // textType only decides final: "ParagraphEnd" marks a final transcript, and null counts as
    // non-final.
    val textType = result.textType ?: ""
    val content = result.content ?: ""
    if (content.isEmpty()) return null

    // Malformed non-empty content makes JSONObject throw JSONException, which is not caught here
    // and reaches the caller.
    val root = JSONObject(content)
    val isTranslateResult = root.optBoolean("isTranslateResult", false)

    // Stable segments are joined in array order; a null item or a missing result field adds
    // nothing.
    val stableText = StringBuilder()
    root.optJSONArray("stableResult")?.let { array ->
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i)
            stableText.append(item?.optString("result") ?: "")
        }
    }
    val dynamicObj = root.optJSONObject("dynamicResult")
    val dynamicText = dynamicObj?.optString("result") ?: ""
    val text = stableText.toString() + dynamicText

    if (text.isBlank()) return null

    val firstStable = root.optJSONArray("stableResult")?.optJSONObject(0)
    // The target language comes from the first stable segment, falling back to the dynamic result
    // when that is blank.
    val targetLang = (firstStable?.optString("targetLang") ?: "").ifBlank { dynamicObj?.optString("targetLang") ?: "" }
    // The first stable index is used if it is 0 or more, else the dynamic index, else -1; e.g. no
    // stable index and a dynamic index of 7 gives 7.
    val releaseIndex = (firstStable?.optLong("index", -1L) ?: -1L).takeIf { it >= 0L }
        ?: dynamicObj?.optLong("index", -1L) ?: -1L
    // A sequence of null or 0 falls back to the root "index", which is 0 when absent.
    val sequence = result.sequence?.takeIf { it > 0L } ?: root.optLong("index")

    // A negative startTime is clamped to 0, and a timestamp of 0 or less becomes null.
    return RealtimeTranscript(
        sequence = sequence,
        text = text,
        stableText = stableText.toString(),
        dynamicText = dynamicText,
        final = textType == "ParagraphEnd",
        startMs = root.optLong("startTime").coerceAtLeast(0L),
        timestamp = root.optLong("timestamp").takeIf { it > 0L },
        isTranslationResult = isTranslateResult,
        translationLanguage = targetLang,
        translationIndex = releaseIndex
    )
}

internal fun createRtcTranslateTaskJoinRequest(
    rtcTranslateTask: RtcTranslateTaskDescriptor,
    usesExternalAudio: Boolean,
    multiClientJoin: Boolean = false
): JoinConfRequest {
    val request = JoinConfRequest(rtcTranslateTask.confId)
    request.type = ConfType.VideoConf
    request.bizType = "a1_transcribe"
    request.preset = ConfPreset().apply {
        cameraOpen = false
        micOpen = true
    }
    request.independent = true
    // When audio is supplied externally, the SDK's own recording is turned off.
    request.disableAudioRecord = usesExternalAudio

    val confToken = rtcTranslateTask.confToken
    val confConfig = rtcTranslateTask.confConfig
    // Malformed confConfig is replaced by an empty object, so the patched keys below are still
    // sent.
    val root = try {
        JSONObject(confConfig)
    } catch (_: JSONException) {
        JSONObject()
    }
    val sdkConfig = root.optJSONObject("dalveVexSdkConfig") ?: JSONObject().also {
        root.put("dalveVexSdkConfig", it)
    }

    // sdkConfig is the same instance held inside root, so this put changes what root.toString()
    // later emits.
    sdkConfig.put("enableAudioRSApi", true)

    val audioConfig = root.optJSONObject("dalveVexAudioConfig") ?: JSONObject().also {
        root.put("dalveVexAudioConfig", it)
    }
    audioConfig.put("enableGeneralAudioOpt", false)

    request.setAccessInfo(confToken, root.toString())
    // A 4G device always joins as multi-client, whatever the argument says.
    request.multiClientJoin = multiClientJoin || rtcTranslateTask.is4GDevice
    return request
}

internal fun createRtcTranslateTaskReceiptJoinRequest(
    rtcTranslateTask: RtcTranslateTaskDescriptor,
    usesExternalAudio: Boolean,
    multiClientJoin: Boolean = false
): JoinConfRequest {
    // Delegates unchanged, so receipt and normal join requests are identical.
    return createRtcTranslateTaskJoinRequest(rtcTranslateTask, usesExternalAudio, multiClientJoin)
}
