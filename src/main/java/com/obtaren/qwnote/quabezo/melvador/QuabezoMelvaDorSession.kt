/*
 * Tracks one recording through RECORDING, FINISHING and ENDED, drives the ASR engine, and hands
 * the finished file and transcript to persistence. start() launches ASR. The engine listener
 * writes transcriptValue and forwards it to transcript listeners. finish() records the file and
 * stops ASR, so that stopCallback runs persistMelvaDor; if start was never requested, it persists
 * directly. cancel and the fail paths end the session and cancel ASR. Every flag change happens
 * under `lock`, and listener, engine-callback and reporter calls happen outside it, except the
 * engine start itself.
 */
package com.obtaren.qwnote.quabezo.melvador

import android.os.SystemClock
import com.obtaren.qwnote.quabezo.QuabezoDeviceType
import com.obtaren.qwnote.quabezo.QuabezoSession
import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Quabezo 录音备忘会话。
 *
 * 这层负责一次录音的会话状态：启动 ASR、接收转写、接收 A1 录音文件，以及把结果交给宿主业务
 * 或默认的录音备忘录创建链路。
 */
internal class QuabezoMelvaDorSession(
    private val quabezoSession: QuabezoSession,
    private val deviceType: QuabezoDeviceType,
    private val asrRequest: MelvaDorAsrRequest,
    asrEngineFactory: MelvaDorAsrEngineFactory,
    private val melvaDorService: MelvaDorService,
    private val melvaDorFileStore: QuabezoMelvaDorFileStore?,
    private val statisticsReporter: MelvaDorStatisticsReporter,
    private val startedAtMs: Long = System.currentTimeMillis()
) : MelvaDorSession {
    private companion object {
        /**
         * Used to convert whole seconds to milliseconds, for example 12 s becomes 12000 ms.
         */
        const val MILLISECONDS_PER_SECOND = 1_000L
        const val TAG = "QuabezoMelvaDorSession"
        /**
         * These codes are stored in errorCode and passed to the statistics reporter as the ASR
         * start code.
         */
        const val ERROR_QUABEZO_DISCONNECTED = "quabezo_audio_memo_disconnected"
        const val ERROR_SESSION_REPLACED = "quabezo_audio_memo_session_replaced"
        const val ERROR_ASR_START_INTERRUPTED = "audio_memo_asr_start_interrupted"
    }

    private val sn: String = quabezoSession.sn
    private val deviceId: String = quabezoSession.deviceId
    override val state: MelvaDorState
        get() = stateValue
    override val transcript: String
        get() = transcriptValue
    val audioPath: String
        get() = audioPathValue
    val durationMs: Long
        get() = durationMsValue
    val melvaDorId: String
        get() = melvaDorIdValue
    val errorCode: String
        get() = errorCodeValue
    val errorMessage: String
        get() = errorMessageValue

    private val isEnded: Boolean
        get() = stateValue == MelvaDorState.ENDED

    /**
     * Guards every flag below and all writes to the state fields.
     */
    private val lock = Any()
    /**
     * Copy-on-write lists let listeners be added or removed while a notification loop iterates
     * outside `lock`.
     */
    private val stateListeners = CopyOnWriteArrayList<MelvaDorStateListener>()
    private val transcriptListeners = CopyOnWriteArrayList<MelvaDorTranscriptListener>()
    private val stopCallback = PersistStopCallback()
    /**
     * Set by requestStop and cleared only when the stop command fails, so one stop is in flight at
     * a time.
     */
    private var stopRequested = false
    /**
     * Set by finish, cancel and fail; afterwards start and requestStop do nothing.
     */
    private var terminated = false
    /**
     * Set before the connection check in start, so any later ending path also cancels or stops the
     * engine.
     */
    private var startRequested = false
    /**
     * True only once asrEngine.start has actually been called; reportAsrStart is a no-op before
     * that.
     */
    private var asrStarted = false
    private var asrStartReported = false
    private var asrStartedAtMs = 0L
    /**
     * Set once by persistMelvaDor so the result is dispatched at most once and later transcripts
     * are dropped.
     */
    private var persisted = false
    @Volatile
    private var stateValue = MelvaDorState.RECORDING
    @Volatile
    private var transcriptValue = ""
    @Volatile
    private var audioPathValue = ""
    @Volatile
    private var durationMsValue = 0L
    @Volatile
    private var melvaDorIdValue = ""
    @Volatile
    private var errorCodeValue = ""
    @Volatile
    private var errorMessageValue = ""

    /**
     * The engine is created with the session and is later started, stopped or cancelled depending
     * on startRequested.
     */
    private val asrEngine = asrEngineFactory.create(quabezoSession)

    /**
     * ASR 停止完成后进入持久化；优先交给宿主结果分发器，只有宿主未消费时才走默认创建录音备忘录逻辑。
     */
    private inner class PersistStopCallback : MelvaDorAsrEngineStopCallback {
        // persistMelvaDor re-checks that the state is still FINISHING, so a cancel that arrives
        // while ASR is stopping drops the result.
        override fun onStopped() {
            persistMelvaDor()
        }
    }

    private val asrEngineListener = object : MelvaDorAsrEngineListener {
        override fun onTranscriptChanged(transcript: String) {
            // Transcripts that arrive after the session ended or after persistence began are
            // ignored, so listeners never see text newer than what was persisted.
            val accepted = synchronized(lock) {
                if (isEnded || persisted) {
                    false
                } else {
                    transcriptValue = transcript
                    true
                }
            }
            if (!accepted) return
            QuabezoTraceUtils.d(TAG, "[asr] transcriptLength=${transcript.length}")
            transcriptListeners.forEach { it.onTranscriptChanged(transcript) }
        }

        // Runtime ASR failures are only logged; the session keeps recording and its state is
        // unchanged.
        override fun onFailure(code: String, message: String?) {
            QuabezoTraceUtils.w(
                TAG,
                "[asr] runtime failure code=$code message=$message"
            )
        }
    }

    override fun addStateListener(listener: MelvaDorStateListener) {
        // A newly added listener is told the current state at once; adding the same listener again
        // replays nothing.
        if (stateListeners.addIfAbsent(listener)) {
            listener.onStateChanged(stateValue)
        }
    }

    override fun removeStateListener(listener: MelvaDorStateListener) {
        stateListeners.remove(listener)
    }

    override fun addTranscriptListener(listener: MelvaDorTranscriptListener) {
        // Replays the latest transcript only when it is non-blank, so an empty session gives no
        // initial callback.
        if (transcriptListeners.addIfAbsent(listener) && transcriptValue.isNotBlank()) {
            listener.onTranscriptChanged(transcriptValue)
        }
    }

    override fun removeTranscriptListener(listener: MelvaDorTranscriptListener) {
        transcriptListeners.remove(listener)
    }

    /**
     * Uses reference identity, so a different QuabezoSession object for the same device does not
     * match.
     */
    internal fun belongsTo(session: QuabezoSession): Boolean = quabezoSession === session

    override fun requestStop(callback: Callback<Unit>): Boolean {
        val accepted = synchronized(lock) {
            // Refused once the session is ending or a stop is already pending; the caller's
            // callback is then never invoked.
            if (isEnded || terminated || stopRequested) {
                false
            } else {
                stopRequested = true
                true
            }
        }
        if (!accepted) return false
        QuabezoTraceUtils.i(TAG, "[requestStop] send cmd256 sn=$sn")
        // 停止录音是异步的：这里只确认 A1 接收到停止命令，会话状态不在此处改变。
        quabezoSession.stopRecording(object : Callback<Unit> {
            override fun onSuccess(t: Unit) {
                QuabezoTraceUtils.i(TAG, "[requestStop] accepted sn=$sn")
                callback.onSuccess(Unit)
            }

            override fun onException(code: String, msg: String) {
                var shouldNotifyFailure = false
                synchronized(lock) {
                    // A failure clears stopRequested so the caller can retry. If the session has
                    // already ended or been terminated, the failure is not reported.
                    if (!isEnded && !terminated) {
                        stopRequested = false
                        shouldNotifyFailure = true
                    }
                }
                QuabezoTraceUtils.i(TAG, "[requestStop] failed code=$code message=$msg")
                if (shouldNotifyFailure) {
                    callback.onException(code, msg)
                }
            }
        })
        // true only means the stop command was sent; the outcome arrives through the callback.
        return true
    }

    override fun cancel() {
        val shouldCancelAsr = synchronized(lock) {
            // This return leaves cancel from inside the inline synchronized block, which releases
            // the lock. Cancel is also allowed while FINISHING, which stops persistence from
            // running.
            if (isEnded) return
            terminated = true
            stateValue = MelvaDorState.ENDED
            startRequested
        }
        // Reports the ASR start as interrupted only if the engine was started and its start has
        // not been reported yet.
        reportAsrStart(ERROR_ASR_START_INTERRUPTED, success = false)
        if (shouldCancelAsr) asrEngine.cancel()
        stateListeners.forEach { it.onStateChanged(MelvaDorState.ENDED) }
    }

    /**
     * 进入处理阶段。
     *
     * 已启动 ASR 时先停止 ASR，再把文件和转写结果交给持久化阶段。
     */
    internal fun finish(fid: Long, path: String, durationSeconds: Long) {
        val shouldStopAsr = synchronized(lock) {
            if (isEnded || terminated) return
            terminated = true
            audioPathValue = path
            // Clamped to 0..Long.MAX_VALUE/1000 before multiplying so the product cannot overflow.
            // For example, -5 s gives 0 ms and 90 s gives 90000 ms.
            durationMsValue = durationSeconds
                .coerceAtLeast(0L)
                .coerceAtMost(Long.MAX_VALUE / MILLISECONDS_PER_SECOND) *
                MILLISECONDS_PER_SECOND
            stateValue = MelvaDorState.FINISHING
            startRequested
        }
        reportAsrStart(ERROR_ASR_START_INTERRUPTED, success = false)
        // 记录设备、FID 与本地路径。
        melvaDorFileStore?.mark(deviceId, fid, path)
        stateListeners.forEach { it.onStateChanged(MelvaDorState.FINISHING) }
        // 日志只记录文件和转写元数据，不输出真实路径或正文。
        QuabezoTraceUtils.i(
            TAG,
            "[finish] sn=$sn durationMs=$durationMsValue audioPathBlank=" +
                "${audioPathValue.isBlank()} transcriptLength=${transcriptValue.length}"
        )
        // startRequested, not asrStarted, decides this, so a start that failed its connection
        // check still goes through engine stop.
        if (shouldStopAsr) {
            // ASR 停止回调里再执行持久化。
            asrEngine.stop(stopCallback)
        } else {
            // ASR 未启动时直接持久化。
            persistMelvaDor()
        }
    }

    /**
     * 处理 ASR 停止后的业务落库。
     *
     * 宿主消费结果时，只标记会话结束而不创建默认实时录音；未消费时才通过 melvaDorService 创建实时录音
     * 备忘录。
     */
    private fun persistMelvaDor() {
        val shouldPersist = synchronized(lock) {
            // Only a session still in FINISHING persists. A cancel or fail that set ENDED after
            // finish skips this step.
            if (stateValue != MelvaDorState.FINISHING || persisted) return@synchronized false
            persisted = true
            true
        }
        // persisted 保证结果只交出一次。
        if (!shouldPersist) return
        // If the dispatcher throws, the result counts as not consumed, and the default memo
        // creation runs instead.
        val consumed = runCatching {
            melvaDorService.dispatchResult(
                transcript = transcriptValue,
                audioPath = audioPathValue,
                durationMs = durationMsValue
            )
        }.getOrElse { throwable ->
            QuabezoTraceUtils.e(
                TAG,
                "[persist] result dispatcher crashed, fallback to default: $throwable"
            )
            false
        }
        if (consumed) {
            val shouldNotify = synchronized(lock) {
                // The state moves to ENDED only if it is still FINISHING, so a concurrent cancel
                // is not overwritten.
                if (stateValue != MelvaDorState.FINISHING) return@synchronized false
                stateValue = MelvaDorState.ENDED
                true
            }
            QuabezoTraceUtils.i(TAG, "[persist] consumed by host, skip audio memo creation")
            if (shouldNotify) stateListeners.forEach { it.onStateChanged(MelvaDorState.ENDED) }
            return
        }
        // The request captures the transcript, path and duration fixed by finish; the session
        // start time comes from the constructor.
        melvaDorService.createRealtimeMelvaDor(
            request = RealtimeMelvaDorCreateRequest(
                content = transcriptValue,
                audioPath = audioPathValue,
                durationMs = durationMsValue,
                createdAtMs = startedAtMs
            ),
            callback = object : MelvaDorCreateCallback {
                override fun onSuccess(melvaDor: MelvaDorItem) {
                    val shouldNotify = synchronized(lock) {
                        // A late success after the session was cancelled leaves the memo id unset
                        // and sends no notification.
                        if (stateValue != MelvaDorState.FINISHING) return@synchronized false
                        melvaDorIdValue = melvaDor.melvaDorId
                        stateValue = MelvaDorState.ENDED
                        true
                    }
                    if (!shouldNotify) return
                    QuabezoTraceUtils.i(
                        TAG,
                        "[persist] success melvaDorId=${melvaDor.melvaDorId}"
                    )
                    stateListeners.forEach { it.onStateChanged(MelvaDorState.ENDED) }
                }

                override fun onFailure(code: String, message: String) {
                    // A creation failure ends the session only while it is still FINISHING.
                    fail(
                        code = code,
                        message = message,
                        requiredState = MelvaDorState.FINISHING
                    )
                }
            }
        )
    }

    /**
     * A1 断开时结束仍在录音中的会话。
     */
    internal fun failDisconnected() {
        // rejectRecording limits this to RECORDING, so a disconnect after finish does not
        // interrupt persistence.
        fail(
            code = ERROR_QUABEZO_DISCONNECTED,
            message = "A1 disconnected during audio memo",
            rejectRecording = true
        )
    }

    /**
     * 录音转移到另一个 A1 会话时结束仍在录音中的当前会话。
     */
    internal fun failReplaced() {
        fail(
            code = ERROR_SESSION_REPLACED,
            message = "audio memo moved to another A1 session",
            rejectRecording = true
        )
    }

    /**
     * 终止当前会话并清理 ASR；`requiredState` 不为空时只在该状态下生效，`rejectRecording` 为 true 时
     * 只在录音中生效。
     */
    private fun fail(
        code: String,
        message: String,
        requiredState: MelvaDorState? = null,
        rejectRecording: Boolean = false
    ) {
        val shouldCancelAsr = synchronized(lock) {
            // Any one of these conditions leaves the session untouched and returns from fail
            // without reporting or notifying.
            if (
                isEnded ||
                (requiredState != null && stateValue != requiredState) ||
                (rejectRecording && stateValue != MelvaDorState.RECORDING)
            ) {
                return
            }
            terminated = true
            errorCodeValue = code
            errorMessageValue = message
            stateValue = MelvaDorState.ENDED
            startRequested
        }
        // The failure code becomes the ASR start code, unless the start was already reported.
        reportAsrStart(code, success = false)
        if (shouldCancelAsr) asrEngine.cancel()
        QuabezoTraceUtils.e(TAG, "[fail] code=$code message=$message")
        stateListeners.forEach { it.onStateChanged(MelvaDorState.ENDED) }
    }

    /**
     * 启动 ASR 引擎；会话已结束或已终止时不做任何事。
     */
    internal fun start() {
        synchronized(lock) {
            if (isEnded || terminated) return
            // Set before the connection check, so the fail call below also cancels the engine.
            startRequested = true
        }
        if (!quabezoSession.protocolConnected) {
            // Called with no state restrictions, so it ends the session from RECORDING.
            fail(
                code = ERROR_QUABEZO_DISCONNECTED,
                message = "A1 is not connected"
            )
            return
        }
        QuabezoTraceUtils.i(TAG, "[start] sn=$sn deviceId=$deviceId")
        val startCallback = object : MelvaDorAsrEngineStartCallback {
            override fun onStarted() {
                reportAsrStart(code = "", success = true)
                QuabezoTraceUtils.i(TAG, "[startAsr] started sn=$sn")
            }

            override fun onFailure(code: String, message: String?) {
                reportAsrStart(code = code, success = false)
                // The start outcome is reported before this check, so a failure still counts even
                // when the session ended meanwhile.
                if (synchronized(lock) { isEnded || terminated }) return
                QuabezoTraceUtils.w(
                    TAG,
                    "[startAsr] engine failed code=$code message=$message"
                )
            }
        }
        synchronized(lock) {
            // Checked again because the lock was released. A finish, cancel or fail in between
            // leaves the engine unstarted.
            if (isEnded || terminated) return
            asrStarted = true
            asrStartedAtMs = SystemClock.elapsedRealtime()
            // Starting inside the lock sets asrStarted and the timestamp before any ending path
            // can run reportAsrStart.
            asrEngine.start(
                request = asrRequest,
                listener = asrEngineListener,
                callback = startCallback
            )
        }
    }

    /**
     * ASR 启动上报只发一次，时延覆盖“发起 ASR 启动 → 引擎报告启动结果或会话结束”。
     */
    private fun reportAsrStart(code: String, success: Boolean) {
        val costMs = synchronized(lock) {
            // Returns null when there is nothing to report, which makes the elvis operator exit
            // the method. For example, a start at 1000 ms and a report at 1350 ms give costMs 350.
            if (!asrStarted || asrStartReported) return@synchronized null
            asrStartReported = true
            SystemClock.elapsedRealtime() - asrStartedAtMs
        } ?: return
        statisticsReporter.reportAsrStart(
            success = success,
            durationMs = costMs,
            errorCode = code,
            deviceType = deviceType
        )
    }
}
