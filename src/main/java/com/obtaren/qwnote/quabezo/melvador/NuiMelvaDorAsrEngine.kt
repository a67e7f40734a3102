/*
 * Extracts transcript text from an NUI AsrResult, trying asrResult first and allResponse second.
 */
package com.obtaren.qwnote.quabezo.melvador

import com.alibaba.idst.nui.AsrResult
import org.json.JSONException
import org.json.JSONObject
import android.content.Context
import com.alibaba.idst.nui.CommonUtils
import com.alibaba.idst.nui.Constants
import com.alibaba.idst.nui.INativeNuiCallback
import com.alibaba.idst.nui.KwsResult
import com.alibaba.idst.nui.NativeNui
import com.obtaren.qwnote.quabezo.QuabezoSession
import com.obtaren.qwnote.quabezo.record.RecordStreamFormat
import com.obtaren.qwnote.quabezo.record.RecordStreamListener
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

internal fun parseNuiMelvaDorTranscript(result: AsrResult?): String? {
    return listOf(result?.asrResult, result?.allResponse)
        .filter { !it.isNullOrBlank() }
        .firstNotNullOfOrNull { rawResponse ->
            val root = rawResponse?.let {
                // Text that is not JSON is returned as it is, so plain "hello" gives "hello". JSON
                // without a payload moves on to the next candidate.
                try {
                    JSONObject(it)
                } catch (e: JSONException) {
                    null
                }
            }
                ?: return@firstNotNullOfOrNull rawResponse
            val payload = root.optJSONObject("payload") ?: return@firstNotNullOfOrNull null
            // payload.result wins; otherwise sentence.text is used, so
            // {"payload":{"sentence":{"text":"hi"}}} gives "hi". Both blank gives null.
            payload.optString("result").takeIf { it.isNotBlank() }
                ?: payload.optJSONObject("sentence")
                    ?.optString("text")
                    ?.takeIf { it.isNotBlank() }
        }
}

/*
 * Runs streaming speech recognition for an audio memo by feeding PCM from the device record stream
 * into the NUI SDK and passing partial and final text to a listener. The public start, stop and
 * cancel calls change a lock-guarded state machine on the caller's thread and hand all SDK work to
 * one daemon worker thread, so that work runs in submission order. SDK callbacks and record-stream
 * packets arrive on other threads and read the same state under the same lock. Start fetches
 * credentials; the worker then copies assets, initializes NativeNui, sets parameters, and starts
 * the record stream and the dialog. Stop drains the buffered PCM, stops the dialog, and waits for
 * a final result or a timeout. Every terminal path ends in CLOSED and shuts the executor down, so
 * one instance runs one session at most.
 */
/**
 * Acts both as the engine the app drives and as the callback object the SDK calls back into,
 * because initialize receives this instance.
 */
internal class NuiMelvaDorAsrEngine(
    private val context: Context,
    private val quabezoSession: QuabezoSession,
    private val credentialRequester: NuiMelvaDorAsrCredentialRequester
) : MelvaDorAsrEngine, INativeNuiCallback {

    /**
     * States only move forward: IDLE, STARTING, RUNNING, STOPPING, CLOSED, with CANCELING
     * reachable from STARTING, RUNNING or STOPPING; CLOSED is terminal and start is accepted only
     * from IDLE.
     */
    private enum class EngineState {
        IDLE,
        STARTING,
        RUNNING,
        STOPPING,
        CANCELING,
        CLOSED
    }

    /**
     * Carries cancel's decision out of the locked block so the executor shutdown or worker post
     * happens after the state change has been made.
     */
    private enum class CancelAction {
        NONE,
        CLOSE_IDLE,
        CANCEL_ACTIVE
    }

    companion object {
        private const val TAG = "NuiMelvaDorAsr"
        private const val SUCCESS_CODE = 0
        /**
         * Upper bound on how long stopOnWorker blocks waiting for buffered PCM to be consumed
         * before it stops the dialog.
         */
        private const val DRAIN_TIMEOUT_MS = 500L
        /**
         * Delay after a successful stopDialog before stop completes with reason "timeout" if no
         * final result has arrived; scheduleDelayed always uses this value.
         */
        private const val FINAL_WAIT_TIMEOUT_MS = 3000L
    }

    /**
     * Guards every mutable field below; listener and stop callbacks are always invoked after the
     * lock is released.
     */
    private val lock = Any()
    private val pcmInput = MelvaDorPcmInput()
    /**
     * A single daemon thread, so start, stop, cancel, failure and timeout tasks never overlap and
     * run in the order they were posted.
     */
    private val executor = ScheduledThreadPoolExecutor(1) { runnable ->
        Thread(runnable, "audio-memo-nui").apply { isDaemon = true }
    }.apply {
        // After shutdown, a pending delayed timeout task is dropped instead of run, so finishing
        // by final result discards the 3000 ms timer.
        setExecuteExistingDelayedTasksAfterShutdownPolicy(false)
        setRemoveOnCancelPolicy(true)
    }
    private val recordStreamListener = RecordStreamBridge()
    /**
     * Every stop caller that arrives while a session is still active is kept here, and each one
     * gets a single onStopped when the session reaches CLOSED.
     */
    private val stopCallbacks = mutableListOf<MelvaDorAsrEngineStopCallback>()
    private var state = EngineState.IDLE
    private var listener: MelvaDorAsrEngineListener? = null
    private var startCallback: MelvaDorAsrEngineStartCallback? = null
    private var nativeNui: NativeNui? = null
    /**
     * Test-and-clear flag that makes quabezoSession.stopRecordStream run at most once per session,
     * whichever teardown path reaches it first.
     */
    private var recordStreamActive = false
    /**
     * Set once startDialog succeeds and cleared by releaseNui; stopOnWorker calls stopDialog only
     * while this is true.
     */
    private var dialogActive = false
    /**
     * Checked under the lock before every submit, so no task is handed to the executor after
     * shutdown.
     */
    private var executorShutdown = false
    /**
     * High-water mark of the logged drop counter; a warning is logged only when the counter grows,
     * for example 320, 320, 640 gives two warnings.
     */
    private var reportedDroppedBytes = 0L
    private var firstPacketSeen = false

    /**
     * Receives packets on the record-stream thread; a false result from push means the packet was
     * not queued, and the code treats that as an unsupported format.
     */
    inner class RecordStreamBridge : RecordStreamListener {
        override fun onStreamData(data: ByteArray, len: Int, format: RecordStreamFormat) {
            val queued = pcmInput.push(data, len, format)
            if (queued) {
                // The flag is flipped under the lock but the log is written outside it, so exactly
                // one packet is reported as the first.
                val shouldLogFirstPacket = synchronized(lock) {
                    if (firstPacketSeen) {
                        false
                    } else {
                        firstPacketSeen = true
                        true
                    }
                }
                if (shouldLogFirstPacket) {
                    QuabezoTraceUtils.i(
                        TAG,
                        "[pcm] firstRecordPacket len=$len format=${format.codec}/${format.sampleRate}/${format.channels}/${format.bits}"
                    )
                }
                val droppedBytes = pcmInput.droppedBytes
                val shouldReportDrop = synchronized(lock) {
                    if (droppedBytes > reportedDroppedBytes) {
                        reportedDroppedBytes = droppedBytes
                        true
                    } else {
                        false
                    }
                }
                if (shouldReportDrop) {
                    QuabezoTraceUtils.w(TAG, "[pcm] droppedBytes=$droppedBytes")
                }
                return
            }

            // Rejected packets after stop or cancel are ignored silently; during STARTING or
            // RUNNING each one posts a failure task, and failUnsupportedPcm rechecks the state so
            // only the first of them acts.
            val shouldReportUnsupported = synchronized(lock) {
                state == EngineState.STARTING || state == EngineState.RUNNING
            }
            if (shouldReportUnsupported) {
                QuabezoTraceUtils.w(
                    TAG,
                    "[pcm] unsupported format=${format.codec}/${format.sampleRate}/${format.channels}/${format.bits}"
                )
                postToWorker {
                    failUnsupportedPcm(
                        "Unsupported record stream format ${format.codec}/${format.sampleRate}/${format.channels}/${format.bits}"
                    )
                }
            }
        }
    }

    override fun start(
        request: MelvaDorAsrRequest,
        listener: MelvaDorAsrEngineListener,
        callback: MelvaDorAsrEngineStartCallback
    ) {
        // The state is checked and claimed atomically, and the listener and callback are stored in
        // the same step, so a second concurrent start is always rejected.
        val previous = synchronized(lock) {
            val previous = state
            if (previous == EngineState.IDLE) {
                state = EngineState.STARTING
                this.listener = listener
                this.startCallback = callback
            }
            previous
        }
        if (previous != EngineState.IDLE) {
            QuabezoTraceUtils.w(TAG, "[start] rejected state=$previous")
            callback.onFailure("audio_memo_nui_invalid_state", "NUI audio memo ASR engine has already started")
            return
        }

        QuabezoTraceUtils.i(TAG, "[start] accepted deviceId=${request.deviceId} accountType=${request.accountType}")
        // The credential callback may arrive on any thread; onSuccess rechecks STARTING because
        // stop or cancel may have run while the request was pending.
        credentialRequester.request(
            request,
            object : NuiMelvaDorAsrCredentialCallback {
                override fun onSuccess(credentials: NuiMelvaDorAsrCredentials) {
                    if (!isInState(EngineState.STARTING)) {
                        QuabezoTraceUtils.d(TAG, "[start] credential ignored state=${getState()}")
                        return
                    }
                    QuabezoTraceUtils.i(TAG, "[start] credential ready")
                    if (!postToWorker { startOnWorker(credentials) }) {
                        QuabezoTraceUtils.w(TAG, "[start] worker rejected state=${getState()}")
                    }
                }

                // Routed through failWith, so if stop has already begun, the waiting stop
                // callbacks receive onStopped rather than a start failure.
                override fun onFailure(code: String, message: String) {
                    failWith(code, message)
                }
            }
        )
    }

    /**
     * From IDLE the engine closes at once; from STARTING or RUNNING it moves to STOPPING and
     * schedules worker teardown; from STOPPING or CANCELING the callback waits for the teardown
     * already under way; from CLOSED it is answered immediately.
     */
    override fun stop(callback: MelvaDorAsrEngineStopCallback) {
        val (previous, shouldSchedule) = synchronized(lock) {
            val previous = state
            val shouldSchedule = when (previous) {
                EngineState.IDLE -> {
                    state = EngineState.CLOSED
                    false
                }
                EngineState.STARTING,
                EngineState.RUNNING -> {
                    state = EngineState.STOPPING
                    stopCallbacks.add(callback)
                    // Input is ended before the worker runs, so the later awaitDrained waits only
                    // for data already buffered.
                    pcmInput.finish()
                    true
                }
                EngineState.STOPPING,
                EngineState.CANCELING -> {
                    stopCallbacks.add(callback)
                    false
                }
                EngineState.CLOSED -> false
            }
            previous to shouldSchedule
        }
        QuabezoTraceUtils.i(TAG, "[stop] requested from=$previous schedule=$shouldSchedule state=${getState()}")
        // A callback that was not scheduled fires right away only if the engine is already IDLE or
        // CLOSED; otherwise it stays in stopCallbacks for the path in progress.
        if (!shouldSchedule) {
            val alreadyStopped = synchronized(lock) {
                state == EngineState.IDLE || state == EngineState.CLOSED
            }
            if (alreadyStopped) {
                callback.onStopped()
                shutdownExecutor()
            }
            return
        }

        if (!postToWorker { stopOnWorker() }) {
            QuabezoTraceUtils.w(TAG, "[stop] worker rejected state=${getState()}")
        }
    }

    /**
     * Cancel drops the listener and start callback at once, so no more text and no onStarted are
     * delivered; callbacks already in stopCallbacks are still told onStopped by cancelOnWorker.
     */
    override fun cancel() {
        val (previous, action) = synchronized(lock) {
            val previous = state
            val action = when (previous) {
                EngineState.IDLE -> {
                    state = EngineState.CLOSED
                    CancelAction.CLOSE_IDLE
                }
                EngineState.STARTING,
                EngineState.RUNNING,
                EngineState.STOPPING -> {
                    state = EngineState.CANCELING
                    listener = null
                    startCallback = null
                    pcmInput.cancel()
                    CancelAction.CANCEL_ACTIVE
                }
                EngineState.CANCELING,
                EngineState.CLOSED -> CancelAction.NONE
            }
            previous to action
        }
        QuabezoTraceUtils.i(TAG, "[cancel] requested from=$previous action=$action state=${getState()}")
        when (action) {
            CancelAction.NONE -> Unit
            CancelAction.CLOSE_IDLE -> shutdownExecutor()
            CancelAction.CANCEL_ACTIVE -> {
                if (!postToWorker { cancelOnWorker() }) {
                    QuabezoTraceUtils.w(TAG, "[cancel] worker rejected state=${getState()}")
                }
            }
        }
    }

    /**
     * Rechecks STARTING around the blocking SDK steps because stop or cancel can change the state
     * meanwhile, and their worker tasks are queued behind this one. Each failed step stops the
     * record stream and releases the client before calling failWith.
     */
    private fun startOnWorker(credentials: NuiMelvaDorAsrCredentials) {
        QuabezoTraceUtils.i(TAG, "[start] worker begin state=${getState()}")
        if (!isInState(EngineState.STARTING)) {
            QuabezoTraceUtils.d(TAG, "[start] worker ignored state=${getState()}")
            return
        }

        val assetsReady = CommonUtils.copyAssetsData(context)
        QuabezoTraceUtils.i(TAG, "[start] assetsReady=$assetsReady")
        if (!assetsReady) {
            stopRecordStream()
            releaseNui()
            failWith("audio_memo_nui_asset_copy_failed", "NUI SDK assets could not be prepared")
            return
        }

        // The client is published under the lock so releaseNui and the cancel paths can take it
        // from there.
        val client = NativeNui()
        synchronized(lock) {
            nativeNui = client
        }

        QuabezoTraceUtils.i(TAG, "[start] initialize begin")
        val initCode = client.initialize(
            this,
            buildConfigJson(credentials),
            Constants.LogLevel.LOG_LEVEL_WARNING,
            false
        )
        QuabezoTraceUtils.i(TAG, "[start] initialize result=$initCode")
        if (initCode != SUCCESS_CODE) {
            stopRecordStream()
            releaseNui()
            failWith("audio_memo_nui_init_$initCode", "NUI SDK initialization failed")
            return
        }

        // The recognition request declares 16000 Hz pcm input and asks for intermediate results,
        // punctuation and inverse text normalization.
        val nlsConfig = JSONObject()
            .put("enable_intermediate_result", true)
            .put("enable_punctuation_prediction", true)
            .put("enable_inverse_text_normalization", true)
            .put("sample_rate", 16000)
            .put("sr_format", "pcm")
        val parameters = JSONObject()
            .put("nls_config", nlsConfig)
            .put("service_type", 4)
            .toString()
        val parameterCode = client.setParams(parameters)
        QuabezoTraceUtils.i(TAG, "[start] setParams result=$parameterCode")
        if (parameterCode != SUCCESS_CODE) {
            stopRecordStream()
            releaseNui()
            failWith("audio_memo_nui_params_$parameterCode", "NUI SDK recognition parameter setup failed")
            return
        }

        // Last check before the record stream opens; if stop or cancel got in first, this task
        // returns and their queued worker task does the teardown.
        if (!isInState(EngineState.STARTING)) {
            QuabezoTraceUtils.d(TAG, "[start] record stream skipped state=${getState()}")
            return
        }
        // The record stream starts before startDialog, so pcmInput may already hold data when the
        // SDK first asks for audio.
        quabezoSession.startRecordStream(recordStreamListener)
        synchronized(lock) {
            recordStreamActive = true
        }
        QuabezoTraceUtils.i(TAG, "[start] recordStream started")

        val dialogCode = client.startDialog(Constants.VadMode.TYPE_P2T, "{}")
        QuabezoTraceUtils.i(TAG, "[start] startDialog result=$dialogCode")
        if (dialogCode != SUCCESS_CODE) {
            stopRecordStream()
            releaseNui()
            failWith("audio_memo_nui_start_$dialogCode", "NUI SDK recognition start failed")
            return
        }

        // dialogActive is set even when the state has moved on, so a queued stopOnWorker still
        // calls stopDialog. The start callback is taken and cleared so onStarted fires at most
        // once.
        val (startedCallback, dialogState) = synchronized(lock) {
            dialogActive = true
            if (this.state != EngineState.STARTING) {
                null to this.state
            } else {
                this.state = EngineState.RUNNING
                val callback = startCallback
                startCallback = null
                callback to this.state
            }
        }
        if (startedCallback == null) {
            QuabezoTraceUtils.d(TAG, "[start] dialog started without running state=$dialogState")
            return
        }

        QuabezoTraceUtils.i(TAG, "[start] running deviceId=${quabezoSession.deviceId}")
        startedCallback.onStarted()
    }

    /**
     * Stops the stream, waits up to 500 ms for drain, then stops the dialog and leaves completion
     * to EVENT_ASR_RESULT or the 3000 ms timer.
     */
    private fun stopOnWorker() {
        QuabezoTraceUtils.i(TAG, "[stop] worker begin state=${getState()}")
        stopRecordStream()
        QuabezoTraceUtils.d(TAG, "[stop] draining PCM timeoutMs=$DRAIN_TIMEOUT_MS")
        pcmInput.awaitDrained(DRAIN_TIMEOUT_MS)
        QuabezoTraceUtils.d(TAG, "[stop] PCM drain finished")

        val runningNui = synchronized(lock) {
            nativeNui
        }
        val dialogStarted = synchronized(lock) {
            dialogActive
        }
        // Covers a stop that arrived before credentials or the dialog start; nothing is running in
        // the SDK, so stop completes immediately.
        if (runningNui == null || !dialogStarted) {
            QuabezoTraceUtils.i(
                TAG,
                "[stop] dialog skipped clientPresent=${runningNui != null} dialogStarted=$dialogStarted"
            )
            completeStop("dialog_not_started")
            return
        }

        val dialogStopCode = runningNui.stopDialog()
        QuabezoTraceUtils.i(TAG, "[stop] stopDialog result=$dialogStopCode")
        if (dialogStopCode != SUCCESS_CODE) {
            completeStop("stop_dialog_failed")
            return
        }
        QuabezoTraceUtils.d(TAG, "[stop] awaiting transcriber timeoutMs=$FINAL_WAIT_TIMEOUT_MS")
        // Whichever of the final result and this timer runs first completes the stop; the other
        // one sees the state is no longer STOPPING and is ignored.
        scheduleDelayed {
            if (isInState(EngineState.STOPPING)) {
                QuabezoTraceUtils.w(TAG, "[stop] transcriber timeout")
            }
            completeStop("timeout")
        }
    }

    private fun cancelOnWorker() {
        QuabezoTraceUtils.i(TAG, "[cancel] worker begin state=${getState()}")
        stopRecordStream()
        val runningNui = synchronized(lock) {
            nativeNui
        }
        runningNui?.cancelDialog()
        if (runningNui != null) {
            QuabezoTraceUtils.i(TAG, "[cancel] cancelDialog requested")
        }
        releaseNui()
        // Callbacks are copied and cleared under the lock and invoked outside it, so a callback
        // that calls back into the engine cannot deadlock or change the list during iteration.
        val callbacks = synchronized(lock) {
            state = EngineState.CLOSED
            stopCallbacks.toList().also {
                stopCallbacks.clear()
            }
        }
        QuabezoTraceUtils.i(TAG, "[cancel] completed")
        callbacks.forEach { callback ->
            callback.onStopped()
        }
        shutdownExecutor()
    }

    private fun stopRecordStream() {
        val shouldStop = synchronized(lock) {
            val wasActive = recordStreamActive
            recordStreamActive = false
            wasActive
        }
        if (shouldStop) {
            quabezoSession.stopRecordStream()
            QuabezoTraceUtils.i(TAG, "[recordStream] stopped")
        }
    }

    /**
     * The reference is swapped to null under the lock and released outside it, so repeated calls
     * release the client only once.
     */
    private fun releaseNui() {
        val runningNui = synchronized(lock) {
            dialogActive = false
            nativeNui.also {
                nativeNui = null
            }
        }
        runningNui?.release()
        if (runningNui != null) {
            QuabezoTraceUtils.i(TAG, "[nui] released")
        }
    }

    private fun scheduleDelayed(task: () -> Unit) {
        synchronized(lock) {
            if (executorShutdown) {
                return
            }
            executor.schedule(Runnable { task() }, FINAL_WAIT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        }
    }

    /**
     * Acts only from STARTING or RUNNING and holds CANCELING during teardown, so other paths treat
     * the session as ending.
     */
    internal fun failUnsupportedPcm(message: String) {
        val callbacks = synchronized(lock) {
            if (state != EngineState.RUNNING && state != EngineState.STARTING) {
                return
            }
            state = EngineState.CANCELING
            val start = startCallback.also {
                startCallback = null
            }
            val engineListener = listener.also {
                listener = null
            }
            val callbacks = stopCallbacks.toList()
            stopCallbacks.clear()
            Triple(start, engineListener, callbacks)
        }
        pcmInput.cancel()
        stopRecordStream()
        synchronized(lock) {
            nativeNui
        }?.cancelDialog()
        releaseNui()
        val lateCallbacks = synchronized(lock) {
            state = EngineState.CLOSED
            stopCallbacks.toList().also {
                stopCallbacks.clear()
            }
        }
        QuabezoTraceUtils.w(TAG, "[failure] code=audio_memo_nui_unsupported_pcm message=$message")
        // onFailure goes to the start callback if start was never confirmed; only when that is
        // null does the listener receive it.
        callbacks.first?.onFailure("audio_memo_nui_unsupported_pcm", message)
            ?: callbacks.second?.onFailure("audio_memo_nui_unsupported_pcm", message)
        callbacks.third.forEach { engineStopCallback ->
            engineStopCallback.onStopped()
        }
        lateCallbacks.forEach { engineStopCallback ->
            engineStopCallback.onStopped()
        }
        shutdownExecutor()
    }

    /**
     * Builds the initialize config from the fetched credentials, the session's device id and the
     * SDK model path.
     */
    private fun buildConfigJson(credentials: NuiMelvaDorAsrCredentials): String {
        return JSONObject().apply {
            put("app_key", credentials.appKey)
            put("token", credentials.token)
            put("url", credentials.url)
            put("device_id", quabezoSession.deviceId)
            put("workspace", CommonUtils.getModelPath(context))
            put("service_mode", "1")
            put("enable_reconnection", "true")
        }.toString()
    }

    /**
     * The outcome depends on state: from STARTING the start callback gets onFailure, from STOPPING
     * the stop callbacks get onStopped, from RUNNING the listener gets onFailure, and from
     * CANCELING nobody is notified. In any other state nothing changes, yet the input is still
     * cancelled and the executor shut down.
     */
    private fun failWith(code: String, message: String) {
        var runningListener: MelvaDorAsrEngineListener? = null
        val action = synchronized(lock) {
            val previous = state
            previous to when (previous) {
                EngineState.STARTING -> {
                    state = EngineState.CLOSED
                    listener = null
                    startCallback.also {
                        startCallback = null
                    } to emptyList()
                }
                EngineState.STOPPING -> {
                    state = EngineState.CLOSED
                    listener = null
                    startCallback = null
                    null to stopCallbacks.toList().also {
                        stopCallbacks.clear()
                    }
                }
                EngineState.RUNNING -> {
                    state = EngineState.CLOSED
                    runningListener = listener
                    listener = null
                    startCallback = null
                    null to emptyList()
                }
                EngineState.CANCELING -> {
                    state = EngineState.CLOSED
                    listener = null
                    startCallback = null
                    null to emptyList()
                }
                else -> null to emptyList()
            }
        }
        pcmInput.cancel()
        if (action.first == EngineState.STOPPING || action.first == EngineState.RUNNING) {
            stopRecordStream()
            releaseNui()
        }
        QuabezoTraceUtils.w(TAG, "[start] failed from=${action.first} code=$code message=$message")
        action.second.first?.onFailure(code, message)
        runningListener?.onFailure(code, message)
        action.second.second.forEach { callback ->
            callback.onStopped()
        }
        shutdownExecutor()
    }

    /**
     * Called on an SDK thread; the text is read from payload.result in the result JSON, and an
     * empty result is never forwarded.
     */
    override fun onNuiEventCallback(
        event: Constants.NuiEvent,
        resultCode: Int,
        arg2: Int,
        kwsResult: KwsResult?,
        asrResult: AsrResult?
    ) {
        QuabezoTraceUtils.d(TAG, "[nui] event=$event resultCode=$resultCode arg2=$arg2")
        when (event) {
            Constants.NuiEvent.EVENT_ASR_PARTIAL_RESULT -> {
                val text = asrResult?.asrResult?.let {
                    JSONObject(it).optJSONObject("payload")?.optString("result")
                }.orEmpty()
                if (text.isNotEmpty()) {
                    QuabezoTraceUtils.d(TAG, "[result] partial textLength=${text.length}")
                    listener?.onTranscriptChanged(text)
                }
            }
            // Text is delivered in any state, but completeStop ends the session only from
            // STOPPING, so a final result while RUNNING does not close it.
            Constants.NuiEvent.EVENT_ASR_RESULT -> {
                val text = asrResult?.asrResult?.let {
                    JSONObject(it).optJSONObject("payload")?.optString("result")
                }.orEmpty()
                QuabezoTraceUtils.i(TAG, "[result] final textLength=${text.length}")
                if (text.isNotEmpty()) {
                    listener?.onTranscriptChanged(text)
                }
                completeStop("final_result")
            }
            Constants.NuiEvent.EVENT_ASR_ERROR -> {
                QuabezoTraceUtils.w(TAG, "[nui] error resultCode=$resultCode")
                failWith(
                    "audio_memo_nui_error_$resultCode",
                    "NUI SDK reported an error"
                )
            }
            else -> Unit
        }
    }

    // Feeds buffered record-stream PCM to the SDK.
    override fun onNuiNeedAudioData(buffer: ByteArray, len: Int): Int {
        return pcmInput.pull(buffer, len)
    }

    override fun onNuiVprEventCallback(event: Constants.NuiVprEvent) {
    }

    override fun onNuiAudioStateChanged(state: Constants.AudioState) {
    }

    override fun onNuiAudioRMSChanged(rms: Float) {
    }

    override fun onNuiLogTrackCallback(level: Constants.LogLevel, log: String) {
    }

    /**
     * The state is read under the lock so the check sees the value last written on any thread.
     */
    private fun isInState(expected: EngineState): Boolean {
        return synchronized(lock) {
            state == expected
        }
    }

    private fun getState(): EngineState {
        return synchronized(lock) {
            state
        }
    }

    /**
     * The shutdown check and the submit happen under one lock, so shutdown cannot slip in between
     * them; a false result tells callers the task was dropped.
     */
    private fun postToWorker(task: () -> Unit): Boolean {
        return synchronized(lock) {
            if (executorShutdown) {
                false
            } else {
                executor.execute(task)
                true
            }
        }
    }

    /**
     * Runs only from STOPPING; it releases the client first, then closes, clears the listener, and
     * notifies every stop callback outside the lock.
     */
    private fun completeStop(reason: String) {
        if (!isInState(EngineState.STOPPING)) {
            QuabezoTraceUtils.d(TAG, "[stop] completion ignored reason=$reason state=${getState()}")
            return
        }
        releaseNui()
        val callbacks = synchronized(lock) {
            state = EngineState.CLOSED
            listener = null
            startCallback = null
            stopCallbacks.toList().also {
                stopCallbacks.clear()
            }
        }
        QuabezoTraceUtils.i(TAG, "[stop] completed reason=$reason droppedPcmBytes=${pcmInput.droppedBytes}")
        callbacks.forEach { callback ->
            callback.onStopped()
        }
        shutdownExecutor()
    }

    /**
     * Idempotent; tasks already queued still run, but delayed tasks are discarded because of the
     * policy set on the executor.
     */
    private fun shutdownExecutor() {
        synchronized(lock) {
            if (executorShutdown) {
                return
            }
            executorShutdown = true
            executor.shutdown()
        }
    }
}
