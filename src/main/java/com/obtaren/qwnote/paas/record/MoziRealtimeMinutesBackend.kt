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

import android.os.SystemClock
import com.alibaba.analytics.core.store.a_2
import com.alibaba.android.mozisdk.SessionConfig
import com.alibaba.android.mozisdk.bean.AccountService
import com.alibaba.android.mozisdk.conf.ConfPreset
import com.alibaba.android.mozisdk.conf.ConfType
import com.alibaba.android.mozisdk.conf.IConfSession
import com.alibaba.android.mozisdk.conf.service.aiinterpreter.AiInterpreterService
import com.alibaba.android.mozisdk.request.JoinConfRequest
import com.alibaba.android.mozisdk.utils.DDCallback
import com.alibaba.android.mozisdk.utils.DDFailure
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.paas.record.MoziRealtimeMinutesBackend.MoziBackendSession
import com.obtaren.qwnote.paas.record.idl.TranscribeResult
import org.json.JSONException
import org.json.JSONObject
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
        com.obtaren.qwnote.account.AccountService.getInstance().currentAccountId()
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
        val action = MarkJoinedAction(session)
        session.runOnMain(action)
    }
}

internal class ConfCreatedAction(
    private val backendSession: MoziBackendSession,
    private val confSession: IConfSession?
) : () -> Unit {
    override fun invoke() {
        // A cancelled session and a null conference both fall through to the cleanup below.
        if (!backendSession.cancelled) {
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
            } else {
                // With no conference bound yet, resuming starts one instead, passing false.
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

/*
 * Turns Mozi transcription events into RealtimeTranscript values and builds the JoinConfRequest
 * for joining an RTC translate conference. The parser drops events for other tasks, non-text
 * events, and empty or blank text. The join builder patches the conference config JSON and then
 * attaches it with the token.
 */
internal fun parseMoziRealtimeTranscript(result: TranscribeResult, expectedTaskId: Long): RealtimeTranscript? {
    // Event 4 carries transcription text
    if (result.taskId != expectedTaskId || result.eventEnum != 4) return null
    // textType only decides isFinal: "ParagraphEnd" marks a final transcript, and null counts as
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
    val text = a_2.a(stableText.toString(), dynamicText)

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
        isFinal = textType == "ParagraphEnd",
        startTimeMs = root.optLong("startTime").coerceAtLeast(0L),
        serverTimestamp = root.optLong("timestamp").takeIf { it > 0L },
        isTranslateResult = isTranslateResult,
        targetLang = targetLang,
        releaseIndex = releaseIndex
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

    val confConfigJson = root.toString()
    request.setAccessInfo(confToken, confConfigJson)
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
