/*
 * Drives one realtime minutes session as a state machine (IDLE, CREATING, RUNNING, ENDED) on top
 * of a backend session, running every state change as a task on the shared executor. Public
 * methods post tasks that check the current SessionData snapshot, call the backend and publish a
 * new snapshot through updateSessionData, which also notifies state listeners. Backend events
 * arrive through the listener built in createBackendListener and are likewise posted to the
 * executor before they touch any state. Externally written PCM is buffered while the backend is
 * still creating, flushed once it runs, and watched by a first-audio timeout. Voice broadcast and
 * the first-audio timeout use generation counters so that late results from superseded requests
 * are ignored.
 */
package com.obtaren.qwnote.paas.record

import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.framework.diagnostics.clientalarm.QNAlarmCode
import com.obtaren.qwnote.framework.diagnostics.clientalarm.QNAlarmManager
import java.util.ArrayDeque
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * maxBufferedBytes caps the bytes held while CREATING, and a firstAudioTimeoutMs of zero or less
 * turns the first-audio check off. onCompleted is invoked only after a normal completion, never on
 * cancel or failure.
 */
class DefaultRealtimeMinutesSession(
    override val sessionId: String,
    override val request: RealtimeMinutesRequest,
    backend: RealtimeMinutesBackend,
    private val executor: ScheduledExecutorService,
    private val firstAudioTimeoutMs: Long,
    private val maxBufferedBytes: Int,
    private val injectedMarkGateway: RealtimeMinutesMarkGateway?,
    private val onCompleted: (RealtimeMinutesSession) -> Unit,
) : RealtimeMinutesSession {
    /**
     * These lists are copy-on-write, so every notification loop iterates a snapshot and a listener
     * may add or remove listeners from inside its callback. addIfAbsent keeps each listener
     * registered at most once.
     */
    private val stateListeners = CopyOnWriteArrayList<RealtimeMinutesStateListener>()
    private val transcriptListeners = CopyOnWriteArrayList<RealtimeMinutesTranscriptListener>()
    private val titleListeners = CopyOnWriteArrayList<RealtimeMinutesTitleListener>()
    private val incognitoListeners = CopyOnWriteArrayList<RealtimeMinutesIncognitoListener>()
    private val voiceBroadcastListeners =
        CopyOnWriteArrayList<RealtimeMinutesVoiceBroadcastListener>()
    private val noteListeners = CopyOnWriteArrayList<RealtimeMinutesNoteListener>()
    /**
     * Holds the latest version of each transcript segment, keyed by transcriptKey. It is guarded
     * by its own monitor because transcripts reads it on caller threads while onTranscript writes
     * it in executor tasks. Insertion order is kept, and replacing a key keeps the segment in its
     * original position.
     */
    private val transcriptsByIdentity = LinkedHashMap<String, RealtimeTranscript>()
    /**
     * Holds frames received while CREATING, oldest first. This field and pendingBufferBytes are
     * only touched inside executor tasks.
     */
    private val bufferedFrames = ArrayDeque<AudioFrame>()
    /**
     * writeAudio accepts audio only for EXTERNAL_PCM sessions, and the first-audio timeout applies
     * only to them.
     */
    private val externalPcm = request.audioSource == RealtimeAudioSource.EXTERNAL_PCM
    /**
     * An immutable snapshot that is always replaced whole, never mutated. It is volatile so the
     * property getters and addMark on other threads see one consistent copy.
     */
    @Volatile private var sessionData = SessionData(state = RealtimeMinutesState.IDLE)
    /**
     * Created on the first addMark, preferring the injected gateway. It is synchronized because
     * addMark runs on the caller's thread rather than on the executor.
     */
    private val lazyMarkGateway =
        lazy(LazyThreadSafetyMode.SYNCHRONIZED) { this.injectedMarkGateway ?: RpcRealtimeMinutesMarkGateway() }

    /**
     * Runs between the sessionData and backendSession initializers, so the request title is in
     * place before the backend session is created.
     */
    init {
        sessionData = sessionData.copy(title = request.title)
    }

    /**
     * Created during construction. The listener handed to the backend posts every event to the
     * executor, so no session field is changed on the thread that delivers the callback.
     */
    private val backendSession =
        backend.createSession(sessionId, request, createBackendListener())

    /**
     * Running total of the bytes in bufferedFrames, copied into SessionData.bufferedBytes after
     * each change.
     */
    private var pendingBufferBytes = 0
    /**
     * Records the pause state asked for by pause and resume. onRunning and onPaused compare the
     * state the backend reports against it and correct the backend when they differ.
     */
    private var pauseRequested = false
    /**
     * Set once finish is accepted. From then on pause, resume, audio writes and running or paused
     * events are ignored, and computeElapsedMs stops adding time. It is volatile because
     * computeElapsedMs also runs on caller threads.
     */
    @Volatile private var finishing = false
    /**
     * Set by the first frame the backend accepts. Once set, the first-audio timeout is neither
     * scheduled nor allowed to fail the session.
     */
    private var firstAudioReceived = false
    // Incremented to invalidate a previously scheduled first-audio timeout.
    private var firstAudioTimeoutGeneration = 0
    // Incremented to ignore results of outdated voice broadcast requests.
    private var voiceBroadcastGeneration = 0
    /**
     * True when broadcast was on at pause time, so that onRunning turns it back on after the
     * session resumes. An explicit disable clears it.
     */
    private var voiceBroadcastRestorePending = false
    /**
     * The last broadcast state asked of the backend. It can run ahead of voiceBroadcastEnabled
     * until the backend confirms, and on failure it falls back to the confirmed value.
     */
    private var voiceBroadcastRequested = false
    /**
     * Changes only after the backend confirms, after the backend stops broadcast, or when the
     * session ends, which resets it to false.
     */
    @Volatile override var voiceBroadcastEnabled = false
        private set

    /**
     * updatedAt marks the moment up to which elapsedDurationMs has been counted. computeElapsedMs
     * adds the time since then only while the session is active.
     */
    data class SessionData(
        val state: RealtimeMinutesState,
        val paused: Boolean = false,
        val title: String = "",
        val endType: RealtimeMinutesEndType? = null,
        val taskId: Long = 0,
        val taskUuid: String = "",
        val confId: String = "",
        val sentBytes: Long = 0,
        val bufferedBytes: Int = 0,
        val droppedBytes: Long = 0,
        val errorCode: String = "",
        val errorMessage: String = "",
        val result: RealtimeMinutesResult? = null,
        val audioFile: RealtimeMinutesAudioFile? = null,
        val elapsedDurationMs: Long = 0,
        val updatedAt: Long = System.currentTimeMillis(),
    )

    override val state: RealtimeMinutesState
        get() = sessionData.state

    override val isPaused: Boolean
        get() = sessionData.paused

    override val title: String
        get() = sessionData.title

    override val endType: RealtimeMinutesEndType?
        get() = sessionData.endType

    override val taskId: Long
        get() = sessionData.taskId

    override val taskUuid: String
        get() = sessionData.taskUuid

    override val confId: String
        get() = sessionData.confId

    override val sentBytes: Long
        get() = sessionData.sentBytes

    override val bufferedBytes: Int
        get() = sessionData.bufferedBytes

    override val droppedBytes: Long
        get() = sessionData.droppedBytes

    override val errorCode: String
        get() = sessionData.errorCode

    override val errorMessage: String
        get() = sessionData.errorMessage

    override val result: RealtimeMinutesResult?
        get() = sessionData.result

    override val audioFile: RealtimeMinutesAudioFile?
        get() = sessionData.audioFile

    override val supportsVoiceBroadcast: Boolean
        get() = backendSession.supportsVoiceBroadcast

    /**
     * Returns a copy taken under the map's lock, so callers get a list that later transcripts do
     * not change.
     */
    override val transcripts: List<RealtimeTranscript>
        get() = synchronized(transcriptsByIdentity) { transcriptsByIdentity.values.toList() }

    /**
     * A newly added listener is immediately given the current state and pause flag on the calling
     * thread. Adding a listener that is already registered does nothing.
     */
    override fun addStateListener(listener: RealtimeMinutesStateListener) {
        if (stateListeners.addIfAbsent(listener)) {
            listener.onStateChanged(this, state)
            listener.onPauseChanged(this, isPaused)
        }
    }

    override fun addTranscriptListener(listener: RealtimeMinutesTranscriptListener) {
        transcriptListeners.addIfAbsent(listener)
    }

    override fun addTitleListener(listener: RealtimeMinutesTitleListener) {
        titleListeners.addIfAbsent(listener)
    }

    override fun addIncognitoListener(listener: RealtimeMinutesIncognitoListener) {
        incognitoListeners.addIfAbsent(listener)
    }

    /**
     * New note listeners receive the current notes at once, on the caller's thread.
     */
    override fun addNoteListener(listener: RealtimeMinutesNoteListener) {
        if (noteListeners.addIfAbsent(listener)) {
            listener.onNoteListChanged(this, notes)
        }
    }

    /**
     * New listeners are given only the confirmed broadcast flag, not a pending request.
     */
    override fun addVoiceBroadcastListener(listener: RealtimeMinutesVoiceBroadcastListener) {
        if (voiceBroadcastListeners.addIfAbsent(listener)) {
            listener.onVoiceBroadcastChanged(this, voiceBroadcastEnabled)
        }
    }

    override fun removeStateListener(listener: RealtimeMinutesStateListener) {
        stateListeners.remove(listener)
    }

    override fun removeTranscriptListener(listener: RealtimeMinutesTranscriptListener) {
        transcriptListeners.remove(listener)
    }

    override fun removeTitleListener(listener: RealtimeMinutesTitleListener) {
        titleListeners.remove(listener)
    }

    override fun removeIncognitoListener(listener: RealtimeMinutesIncognitoListener) {
        incognitoListeners.remove(listener)
    }

    override fun removeNoteListener(listener: RealtimeMinutesNoteListener) {
        noteListeners.remove(listener)
    }

    override fun removeVoiceBroadcastListener(listener: RealtimeMinutesVoiceBroadcastListener) {
        voiceBroadcastListeners.remove(listener)
    }

    /**
     * Validation runs on the caller's thread, so the return value only says whether the update was
     * queued. The queued task checks again whether the session has ended and skips a title that
     * has not changed. Titles are trimmed, so whitespace-only input returns false.
     */
    override fun updateTitle(title: String): Boolean {
        val trimmed = title.trim()
        if (trimmed.isEmpty() || isEnded) {
            return false
        }
        executor.execute {
            if (isEnded || sessionData.title == trimmed) {
                return@execute
            }
            // Assigned directly rather than through updateSessionData, so state listeners are not
            // notified of title changes.
            val now = System.currentTimeMillis()
            sessionData =
                sessionData.copy(
                    title = trimmed,
                    elapsedDurationMs = computeElapsedMs(sessionData, now),
                    updatedAt = now,
                )
            titleListeners.forEach { it.onTitleChanged(this, trimmed) }
        }
        return true
    }

    /**
     * Only an IDLE session starts, so repeated calls do nothing. CREATING is published before the
     * backend starts, which makes writeAudio start buffering right away.
     */
    override fun start() {
        executor.execute {
            if (sessionData.state != RealtimeMinutesState.IDLE) {
                return@execute
            }
            updateSessionData(sessionData.copy(state = RealtimeMinutesState.CREATING))
            backendSession.start()
        }
    }

    /**
     * Records the wish to pause even while CREATING, and onRunning honours it by pausing the
     * backend as soon as it runs. Broadcast is switched off first and remembered so it can be
     * restored on resume.
     */
    override fun pause() {
        executor.execute {
            if (isEnded || finishing) {
                return@execute
            }
            pauseRequested = true
            if (voiceBroadcastRequested) {
                voiceBroadcastRestorePending = true
                setVoiceBroadcastInternal(
                    enabled = false,
                    callback = EMPTY_SETTING_CALLBACK,
                    forceReapply = false,
                )
            }
            // In other states there is no backend pause to issue, and the flag alone takes effect
            // later.
            if (sessionData.state == RealtimeMinutesState.RUNNING) {
                backendSession.pause()
            }
        }
    }

    /**
     * Clears the pause wish. The backend is resumed only if it currently reports paused, and
     * onRunning then completes the return to running.
     */
    override fun resume() {
        executor.execute {
            if (isEnded || finishing) {
                return@execute
            }
            pauseRequested = false
            if (sessionData.state == RealtimeMinutesState.RUNNING && sessionData.paused) {
                backendSession.resume()
            }
        }
    }

    /**
     * An IDLE session has no backend work, so finishing it cancels it. Otherwise elapsed time is
     * brought up to date before finishing is set, because computeElapsedMs stops counting once
     * finishing is true. The state stays unchanged until the backend reports completion or
     * failure.
     */
    override fun finish() {
        executor.execute {
            if (isEnded || finishing) {
                return@execute
            }
            if (sessionData.state == RealtimeMinutesState.IDLE) {
                cancelSession()
                return@execute
            }
            val now = System.currentTimeMillis()
            sessionData =
                sessionData.copy(
                    elapsedDurationMs = computeElapsedMs(sessionData, now),
                    updatedAt = now,
                )
            finishing = true
            backendSession.finish()
        }
    }

    /**
     * Cancel and fail both end the session at once from any state that has not ended yet. A second
     * call finds it ENDED and returns.
     */
    override fun cancel() {
        executor.execute {
            cancelSession()
        }
    }

    override fun fail(code: String, message: String) {
        executor.execute {
            failSession(code, message)
        }
    }

    /**
     * Reads the volatile snapshot from any thread and adds the live time since its last update.
     * For example, elapsedDurationMs 10000, updatedAt 50000 and timestampMs 53000 while RUNNING
     * and unpaused give 13000; while paused or finishing the result is 10000.
     */
    override fun currentElapsedDurationMs(timestampMs: Long): Long =
        computeElapsedMs(sessionData, timestampMs)

    /**
     * Options load only while RUNNING, with a translation mode other than OFF and at least one
     * target language. Otherwise the callback fails with ERROR_VOICE_BROADCAST_UNAVAILABLE. Unlike
     * enabling broadcast, this does not check whether the session is paused.
     */
    override fun loadVoiceBroadcastOptions(callback: RealtimeVoiceBroadcastOptionsCallback) {
        executor.execute {
            if (
                !supportsVoiceBroadcast ||
                    sessionData.state != RealtimeMinutesState.RUNNING ||
                    translationConfig.mode == RealtimeTranslationMode.OFF ||
                    translationConfig.targetLanguages.isEmpty()
            ) {
                callback.onFailure(
                    code = ERROR_VOICE_BROADCAST_UNAVAILABLE,
                    message = "voice broadcast requires active translation",
                )
                return@execute
            }
            backendSession.loadVoiceBroadcastOptions(translationConfig, callback)
        }
    }

    /**
     * Disabling clears any pending restore, so a later onRunning does not turn broadcast back on.
     */
    override fun setVoiceBroadcastEnabled(enabled: Boolean, callback: RealtimeMinutesSettingCallback) {
        val trackedCallback = RealtimeSettingStatistics.interpreter(enabled, callback)
        executor.execute {
            if (!enabled) {
                voiceBroadcastRestorePending = false
            }
            setVoiceBroadcastInternal(enabled, trackedCallback, forceReapply = false)
        }
    }

    /**
     * Applies the new selections. If broadcast is already confirmed on, it then enables it again
     * with forceReapply, so the backend is called again instead of returning early because the
     * flag is unchanged.
     */
    override fun updateVoiceBroadcastSelections(
        selections: Map<String, String>,
        callback: RealtimeMinutesSettingCallback,
    ) {
        executor.execute {
            if (
                !supportsVoiceBroadcast ||
                    sessionData.state != RealtimeMinutesState.RUNNING ||
                    translationConfig.mode == RealtimeTranslationMode.OFF ||
                    translationConfig.targetLanguages.isEmpty()
            ) {
                callback.onFailure(
                    QNError(
                        ERROR_VOICE_BROADCAST_UNAVAILABLE,
                        "voice broadcast requires active translation",
                    ),
                )
                return@execute
            }
            backendSession.updateVoiceBroadcastSelections(
                config = translationConfig,
                selections = selections,
                callback = object : RealtimeMinutesSettingCallback {
                    // Backend results return to the executor before any session field is read.
                    // After the session has ended, a success is reported to the caller as a
                    // failure and a failure is dropped.
                    override fun onSuccess() {
                        executor.execute {
                            if (isEnded) {
                                callback.onFailure(
                                    QNError(
                                        ERROR_VOICE_BROADCAST_UNAVAILABLE,
                                        "voice broadcast session has ended",
                                    ),
                                )
                            } else if (voiceBroadcastEnabled) {
                                setVoiceBroadcastInternal(
                                    enabled = true,
                                    callback = callback,
                                    forceReapply = true,
                                )
                            } else {
                                callback.onSuccess()
                            }
                        }
                    }

                    override fun onFailure(error: QNError) {
                        executor.execute {
                            if (!isEnded) {
                                callback.onFailure(error)
                            }
                        }
                    }
                },
            )
        }
    }

    /**
     * Runs on the caller's thread against a single snapshot, so the state, task UUID and elapsed
     * time all come from the same moment. A mark needs RUNNING and a non-blank task UUID, which
     * onTaskCreated supplies.
     */
    override fun addMark(callback: RealtimeMinutesMarkCallback) {
        val data = sessionData
        if (data.state != RealtimeMinutesState.RUNNING || data.taskUuid.isBlank()) {
            callback.onFailure(
                code = ERROR_MARK_UNAVAILABLE,
                message = "mark requires a running task",
            )
            return
        }
        lazyMarkGateway.value.createMark(
            taskUuid = data.taskUuid,
            relativeTimeMs = computeElapsedMs(data, System.currentTimeMillis()),
            callback = callback,
        )
    }

    /**
     * Ignored unless the session takes external PCM and the data is non-empty. The bytes are
     * copied before the task is queued, so later changes to the caller's array do not reach the
     * frame. A length beyond the array is clamped, so a 4096-byte array with length 5000 yields
     * 4096 bytes.
     */
    override fun writeAudio(data: ByteArray, length: Int, format: RealtimeAudioFormat) {
        if (!externalPcm || length <= 0 || data.isEmpty()) {
            return
        }
        val copy = data.copyOf(length.coerceAtMost(data.size))
        executor.execute {
            val frame = AudioFrame(copy, format)
            if (finishing || isEnded) {
                return@execute
            }
            // CREATING buffers the frame. RUNNING sends it or, while paused, counts its bytes as
            // dropped. IDLE and other states discard the frame without counting it.
            when (sessionData.state) {
                RealtimeMinutesState.CREATING -> bufferFrame(frame)
                RealtimeMinutesState.RUNNING ->
                    if (sessionData.paused) {
                        updateSessionData(
                            sessionData.copy(
                                droppedBytes = sessionData.droppedBytes + frame.data.size,
                            ),
                        )
                    } else {
                        sendAudioFrame(frame)
                    }
                else -> Unit
            }
        }
    }

    private fun createBackendListener(): RealtimeMinutesBackendListener =
        object : RealtimeMinutesBackendListener {
            // Task identifiers arrive separately from state changes and are stored unless the
            // session has ended.
            override fun onTaskCreated(taskId: Long, taskUuid: String, confId: String) {
                executor.execute {
                    if (!isEnded) {
                        updateSessionData(
                            sessionData.copy(taskId = taskId, taskUuid = taskUuid, confId = confId),
                        )
                    }
                }
            }

            // On each switch to running, the backend is paused again if a pause was requested
            // meanwhile. Otherwise the session unpauses, sends buffered audio, arms the
            // first-audio timeout and restores broadcast that pause turned off. The flush and the
            // restore must follow updatePausedState(false), because both refuse to act while
            // paused.
            override fun onRunning() {
                executor.execute {
                    if (isEnded || finishing) {
                        return@execute
                    }
                    updateSessionData(sessionData.copy(state = RealtimeMinutesState.RUNNING))
                    if (pauseRequested) {
                        backendSession.pause()
                    } else {
                        updatePausedState(false)
                        flushBufferedAudio()
                        scheduleFirstAudioTimeout()
                        if (voiceBroadcastRestorePending) {
                            voiceBroadcastRestorePending = false
                            setVoiceBroadcastInternal(
                                enabled = true,
                                callback = EMPTY_SETTING_CALLBACK,
                                forceReapply = false,
                            )
                        }
                    }
                }
            }

            // The paused flag is published first. A pause the client did not ask for is then
            // undone by resuming the backend at once.
            override fun onPaused() {
                executor.execute {
                    if (isEnded || finishing) {
                        return@execute
                    }
                    updatePausedState(true)
                    if (!pauseRequested) {
                        backendSession.resume()
                    }
                }
            }

            // A translation result without a mode takes the configured mode, or REALTIME when
            // translation is OFF. Blank text removes the segment from the stored list, but
            // listeners still receive the transcript.
            override fun onTranscript(transcript: RealtimeTranscript) {
                executor.execute {
                    if (isEnded) {
                        return@execute
                    }
                    val outbound =
                        if (
                            transcript.isTranslationResult &&
                            transcript.translationMode == null
                        ) {
                            transcript.copy(
                                translationMode =
                                    translationConfig.mode.let { mode ->
                                        if (mode == RealtimeTranslationMode.OFF) null else mode
                                    } ?: RealtimeTranslationMode.REALTIME,
                            )
                        } else {
                            transcript
                        }
                    synchronized(transcriptsByIdentity) {
                        val key = transcriptKey(outbound)
                        if (outbound.text.isBlank()) {
                            transcriptsByIdentity.remove(key)
                        } else {
                            transcriptsByIdentity[key] = outbound
                        }
                    }
                    transcriptListeners.forEach { it.onTranscript(this@DefaultRealtimeMinutesSession, outbound) }
                }
            }

            // On a normal end, the result and audio file are published, onCompleted is invoked,
            // and per-session state is then cleared. After this, the session ignores every later
            // backend callback.
            override fun onCompleted(result: RealtimeMinutesResult, audioFile: RealtimeMinutesAudioFile?) {
                executor.execute {
                    if (isEnded) {
                        return@execute
                    }
                    updateSessionData(
                        sessionData.copy(
                            state = RealtimeMinutesState.ENDED,
                            endType = RealtimeMinutesEndType.NORMAL,
                            result = result,
                            audioFile = audioFile,
                        ),
                    )
                    this@DefaultRealtimeMinutesSession.onCompleted(this@DefaultRealtimeMinutesSession)
                    resetState()
                }
            }

            // The backend stopped broadcast on its own. Raising the generation discards results of
            // any request still in flight, listeners hear only a real change from on to off, and
            // the error is not passed on.
            override fun onVoiceBroadcastStopped(error: QNError) {
                executor.execute {
                    if (isEnded) {
                        return@execute
                    }
                    voiceBroadcastRequested = false
                    voiceBroadcastGeneration++
                    if (voiceBroadcastEnabled) {
                        voiceBroadcastEnabled = false
                        voiceBroadcastListeners.forEach {
                            it.onVoiceBroadcastChanged(this@DefaultRealtimeMinutesSession, false)
                        }
                    }
                }
            }

            override fun onFailure(code: String, message: String) {
                executor.execute {
                    failSession(code, message)
                }
            }
        }

    /**
     * Keeps the newest audio within maxBufferedBytes by evicting the oldest frames, and drops a
     * frame larger than the cap outright. Example with a cap of 1000 and buffered frames of 400
     * and 500 bytes: a 300-byte frame evicts the 400-byte one (500 + 300 = 800 fits), leaving 800
     * bytes buffered and 400 counted as dropped.
     */
    private fun bufferFrame(frame: AudioFrame) {
        if (frame.data.size > maxBufferedBytes) {
            updateSessionData(
                sessionData.copy(droppedBytes = sessionData.droppedBytes + frame.data.size),
            )
            return
        }
        var dropped = 0L
        while (pendingBufferBytes + frame.data.size > maxBufferedBytes && bufferedFrames.isNotEmpty()) {
            val removed = bufferedFrames.removeFirst()
            pendingBufferBytes -= removed.data.size
            dropped += removed.data.size.toLong()
        }
        bufferedFrames.addLast(frame)
        pendingBufferBytes += frame.data.size
        updateSessionData(
            sessionData.copy(bufferedBytes = pendingBufferBytes, droppedBytes = sessionData.droppedBytes + dropped),
        )
    }

    /**
     * Elapsed time is taken from the previous snapshot, not the new one, so time spent in the old
     * state follows the old rules. For example, a RUNNING, unpaused snapshot with 1000 ms elapsed
     * and updatedAt 5000, replaced at 7000, records 3000 ms. State listeners are told on every
     * update, even when only counters changed.
     */
    private fun updateSessionData(data: SessionData) {
        val now = System.currentTimeMillis()
        sessionData =
            data.copy(
                elapsedDurationMs = computeElapsedMs(sessionData, now),
                updatedAt = now,
            )
        stateListeners.forEach { it.onStateChanged(this, sessionData.state) }
    }

    /**
     * Publishes only real changes. It counts elapsed time before the flag flips, so time before a
     * pause is counted and time spent paused is not.
     */
    private fun updatePausedState(paused: Boolean) {
        if (sessionData.paused == paused) {
            return
        }
        val now = System.currentTimeMillis()
        sessionData =
            sessionData.copy(
                paused = paused,
                elapsedDurationMs = computeElapsedMs(sessionData, now),
                updatedAt = now,
            )
        stateListeners.forEach { it.onPauseChanged(this, paused) }
    }

    /**
     * Sends the oldest frame first and stops if the session leaves RUNNING or becomes paused. Any
     * frames left stay buffered, and bufferedBytes is published again in either case.
     */
    private fun flushBufferedAudio() {
        while (
            sessionData.state == RealtimeMinutesState.RUNNING &&
                !sessionData.paused &&
                bufferedFrames.isNotEmpty()
        ) {
            val frame = bufferedFrames.removeFirst()
            pendingBufferBytes -= frame.data.size
            sendAudioFrame(frame)
        }
        updateSessionData(sessionData.copy(bufferedBytes = pendingBufferBytes))
    }

    /**
     * A frame the backend refuses counts as dropped and does not satisfy the first-audio check.
     */
    private fun sendAudioFrame(frame: AudioFrame) {
        if (backendSession.writeAudio(frame.data, frame.format)) {
            firstAudioReceived = true
            updateSessionData(sessionData.copy(sentBytes = sessionData.sentBytes + frame.data.size))
        } else {
            updateSessionData(sessionData.copy(droppedBytes = sessionData.droppedBytes + frame.data.size))
        }
    }

    /**
     * Armed each time the session starts or returns to running, until a frame has been accepted.
     * The task runs on the executor and fails the session only if its generation is still current
     * and the session is still running, unpaused and without audio. A newer schedule or a session
     * reset raises the generation and voids it.
     */
    private fun scheduleFirstAudioTimeout() {
        if (!externalPcm || firstAudioReceived || firstAudioTimeoutMs <= 0) {
            return
        }
        val generation = ++firstAudioTimeoutGeneration
        executor.schedule(
            {
                if (
                    generation == firstAudioTimeoutGeneration &&
                        sessionData.state == RealtimeMinutesState.RUNNING &&
                        !sessionData.paused &&
                        !firstAudioReceived
                ) {
                    failSession(
                        ERROR_FIRST_AUDIO_TIMEOUT,
                        "first audio frame timeout",
                    )
                }
            },
            firstAudioTimeoutMs,
            TimeUnit.MILLISECONDS,
        )
    }

    /**
     * Disabling needs only backend support, while enabling also needs RUNNING, an unpaused session
     * and an active translation config. A request that matches both the confirmed flag and the
     * requested flag succeeds at once unless forceReapply is set. Each backend call takes a new
     * generation, and results from a superseded call or from after the session ended are dropped
     * without invoking the callback.
     */
    private fun setVoiceBroadcastInternal(
        enabled: Boolean,
        callback: RealtimeMinutesSettingCallback,
        forceReapply: Boolean,
    ) {
        if (!supportsVoiceBroadcast) {
            callback.onFailure(
                QNError(
                    ERROR_VOICE_BROADCAST_UNSUPPORTED,
                    "voice broadcast is not supported",
                ),
            )
            return
        }
        if (
            enabled &&
                (sessionData.state != RealtimeMinutesState.RUNNING ||
                    sessionData.paused ||
                    translationConfig.mode == RealtimeTranslationMode.OFF ||
                    translationConfig.targetLanguages.isEmpty())
        ) {
            callback.onFailure(
                QNError(
                    ERROR_VOICE_BROADCAST_UNAVAILABLE,
                    "voice broadcast requires active translation",
                ),
            )
            return
        }
        if (!forceReapply && voiceBroadcastEnabled == enabled && voiceBroadcastRequested == enabled) {
            callback.onSuccess()
            return
        }
        val generation = ++voiceBroadcastGeneration
        voiceBroadcastRequested = enabled
        backendSession.setVoiceBroadcastEnabled(
            enabled = enabled,
            config = translationConfig,
            audioOutputMode = request.audioOutputMode,
            callback = object : RealtimeMinutesSettingCallback {
                override fun onSuccess() {
                    executor.execute {
                        if (generation != voiceBroadcastGeneration || isEnded) {
                            return@execute
                        }
                        if (voiceBroadcastEnabled != enabled) {
                            voiceBroadcastEnabled = enabled
                            voiceBroadcastListeners.forEach {
                                it.onVoiceBroadcastChanged(this@DefaultRealtimeMinutesSession, enabled)
                            }
                        }
                        callback.onSuccess()
                    }
                }

                override fun onFailure(error: QNError) {
                    executor.execute {
                        if (generation != voiceBroadcastGeneration || isEnded) {
                            return@execute
                        }
                        // The requested flag falls back to the confirmed one, so the next
                        // identical request is sent to the backend again.
                        voiceBroadcastRequested = voiceBroadcastEnabled
                        callback.onFailure(error)
                    }
                }
            },
        )
    }

    /**
     * Shared by every path that ends the session. It voids pending broadcast and first-audio
     * results, reports broadcast as off, and empties the audio buffer.
     */
    private fun resetState() {
        voiceBroadcastGeneration++
        voiceBroadcastRestorePending = false
        voiceBroadcastRequested = false
        if (voiceBroadcastEnabled) {
            voiceBroadcastEnabled = false
            voiceBroadcastListeners.forEach {
                it.onVoiceBroadcastChanged(this@DefaultRealtimeMinutesSession, false)
            }
        }
        firstAudioTimeoutGeneration++
        bufferedFrames.clear()
        pendingBufferBytes = 0
    }

    private val isEnded: Boolean
        get() = sessionData.state == RealtimeMinutesState.ENDED

    /**
     * Adds the time since updatedAt only while CREATING or RUNNING, unpaused and not finishing. A
     * clock that went backwards adds zero instead of a negative amount.
     */
    private fun computeElapsedMs(data: SessionData, nowMs: Long): Long {
        var elapsed = data.elapsedDurationMs
        if (!finishing && !data.paused && (data.state == RealtimeMinutesState.CREATING || data.state == RealtimeMinutesState.RUNNING)) {
            elapsed += (nowMs - data.updatedAt).coerceAtLeast(0L)
        }
        return elapsed
    }

    /**
     * Reports an alarm only when the failure happens during creation. It then cancels the backend
     * and ends the session as FAILED with the given code and message; a session that has already
     * ended is left unchanged.
     */
    private fun failSession(code: String, message: String) {
        if (isEnded) {
            return
        }
        if (sessionData.state == RealtimeMinutesState.CREATING) {
            QNAlarmManager.report(
                QNAlarmCode.CREATE_MINUTES_FAILED,
                mapOf(
                    "stage" to "start_local_session",
                    "errorCode" to code,
                ),
            )
        }
        backendSession.cancel()
        updateSessionData(
            sessionData.copy(
                state = RealtimeMinutesState.ENDED,
                endType = RealtimeMinutesEndType.FAILED,
                errorCode = code,
                errorMessage = message,
            ),
        )
        resetState()
    }

    /**
     * Cancels the backend and ends the session as CANCELED, without invoking onCompleted.
     */
    private fun cancelSession() {
        if (isEnded) {
            return
        }
        backendSession.cancel()
        updateSessionData(
            sessionData.copy(
                state = RealtimeMinutesState.ENDED,
                endType = RealtimeMinutesEndType.CANCELED,
            ),
        )
        resetState()
    }

    // Identity under which a transcript replaces earlier versions of the same segment.
    private fun transcriptKey(transcript: RealtimeTranscript): String {
        // A positive startMs identifies the segment, and otherwise the sequence does. The scope
        // keeps originals and translations apart, and bidirectional translations are further split
        // by language and index. For example, an original with startMs 1200 is keyed
        // "original:1200", and a realtime translation with startMs 0 and sequence 7 is keyed
        // "translation:REALTIME:7".
        val sequenceKey = transcript.startMs?.takeIf { it > 0L } ?: transcript.sequence
        val mode = transcript.translationMode ?: RealtimeTranslationMode.REALTIME
        val language = transcript.translationLanguage
        val scope =
            when {
                transcript.isTranslationResult &&
                    mode == RealtimeTranslationMode.BIDIRECTIONAL &&
                    !language.isNullOrBlank() &&
                    transcript.translationIndex >= 0L ->
                    "translation:${mode.name}:$language:${transcript.translationIndex}:"
                transcript.isTranslationResult ->
                    "translation:${mode.name}:"
                else -> "original:"
            }
        return "$scope$sequenceKey"
    }

    /**
     * Pairs the copied bytes with their format, so buffered frames are sent in the format they
     * were written with.
     */
    private data class AudioFrame(
        val data: ByteArray,
        val format: RealtimeAudioFormat,
    )

    /**
     * Error codes reported through errorCode or through the setting, options and mark callbacks.
     */
    companion object {
        const val ERROR_FIRST_AUDIO_TIMEOUT = "realtime_first_audio_timeout"
        const val ERROR_MARK_UNAVAILABLE = "realtime_mark_unavailable"
        const val ERROR_VOICE_BROADCAST_UNAVAILABLE = "realtime_voice_broadcast_unavailable"
        const val ERROR_VOICE_BROADCAST_UNSUPPORTED = "realtime_voice_broadcast_unsupported"
        /**
         * Used for the broadcast changes made by pause and onRunning, where no caller waits for
         * the outcome.
         */
        private val EMPTY_SETTING_CALLBACK = object : RealtimeMinutesSettingCallback {
            override fun onSuccess() = Unit
            override fun onFailure(error: QNError) = Unit
        }
    }
}
