/*
 * Keeps at most one realtime minutes session as current and records which current session has
 * reached RUNNING. startSession swaps in a new session under the instance lock only when the
 * caller's expected current session is still the one held. It then attaches a state listener that
 * promotes the session to running and clears both slots once it ends. Listener callbacks run
 * outside the lock, iterating a copy-on-write list. Default sessions receive submitCompletedAudio,
 * which turns their recorded audio into an offline minutes request.
 */
package com.obtaren.qwnote.paas.record

import com.obtaren.qwnote.paas.offline.OfflineMinutesOptions
import com.obtaren.qwnote.paas.offline.OfflineMinutesRequest
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

class RealtimeMinutesServiceImpl(
    private val defaultTitleBuilder: (timestampMs: Long) -> String,
    private val backend: RealtimeMinutesBackend = MoziRealtimeMinutesBackend(),
    private val completedAudioSubmitter: ((request: OfflineMinutesRequest) -> Unit)? = null,
    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor(),
    private val firstAudioTimeoutMs: Long = DEFAULT_FIRST_AUDIO_TIMEOUT_MS,
    private val maxBufferedBytes: Int = DEFAULT_MAX_BUFFERED_BYTES,
    private val markGateway: RealtimeMinutesMarkGateway? = null,
) : RealtimeMinutesService {
    /**
     * Volatile so the session and isRecording getters see the latest value without the lock; every
     * write happens inside synchronized(this).
     */
    @Volatile
    private var currentSession: RealtimeMinutesSession? = null

    /**
     * Set only when the current session reports RUNNING; cleared when it is replaced or ends.
     */
    @Volatile
    private var runningSession: RealtimeMinutesSession? = null

    override val session: RealtimeMinutesSession?
        get() = currentSession

    /**
     * True while a session is current in any state but ENDED; a null session gives null, and the
     * == true comparison turns that into false.
     */
    override val isRecording: Boolean
        get() = currentSession?.state?.let { it != RealtimeMinutesState.ENDED } == true

    /**
     * Copy-on-write so notification loops can run without the lock while listeners are added or
     * removed.
     */
    private val listeners = CopyOnWriteArrayList<RealtimeMinutesServiceListener>()

    override fun addListener(listener: RealtimeMinutesServiceListener) {
        // addIfAbsent drops duplicates; only a newly added listener is replayed the current and
        // running sessions, so it starts in step.
        if (listeners.addIfAbsent(listener)) {
            listener.onCurrentSessionChanged(currentSession)
            listener.onRunningSessionChanged(runningSession)
        }
    }

    override fun removeListener(listener: RealtimeMinutesServiceListener) {
        listeners.remove(listener)
    }

    /**
     * Builds the default session, wiring in this service's backend, executor, timeout, buffer
     * limit, mark gateway and audio submission callback.
     */
    override fun createSession(request: RealtimeMinutesRequest): RealtimeMinutesSession? =
        createSession(request) { context ->
            DefaultRealtimeMinutesSession(
                sessionId = context.sessionId,
                request = context.request,
                backend = backend,
                executor = executor,
                firstAudioTimeoutMs = firstAudioTimeoutMs,
                maxBufferedBytes = maxBufferedBytes,
                injectedMarkGateway = markGateway,
                onCompleted = ::submitCompletedAudio,
            )
        }

    /**
     * Passes null as the expected current session, so this returns null whenever a session is
     * already current.
     */
    override fun <T : RealtimeMinutesSession> createSession(
        request: RealtimeMinutesRequest,
        factory: (RealtimeMinutesCreationContext) -> T,
    ): T? = startSession(current = null, request = request, factory = factory)

    /**
     * Succeeds only while current is still the exact instance held; startSession neither cancels
     * nor ends it.
     */
    override fun <T : RealtimeMinutesSession> replaceSession(
        current: RealtimeMinutesSession,
        request: RealtimeMinutesRequest,
        factory: (RealtimeMinutesCreationContext) -> T,
    ): T? = startSession(current = current, request = request, factory = factory)

    /**
     * Cancels the current session before shutting down the executor it shares; shutdown rejects
     * new tasks.
     */
    override fun close() {
        currentSession?.cancel()
        executor.shutdown()
    }

    private fun <T : RealtimeMinutesSession> startSession(
        current: RealtimeMinutesSession?,
        request: RealtimeMinutesRequest,
        factory: (RealtimeMinutesCreationContext) -> T,
    ): T? {
        // The check, swap and listener registration all happen under one lock, so two concurrent
        // starts cannot both pass; notifications wait until the lock is released.
        val created = synchronized(this) {
            // A blank deviceId throws IllegalArgumentException before any state changes.
            require(request.deviceId.isNotBlank()) { "deviceId is empty" }
            // Works like compare-and-set by identity. For example, createSession while a session
            // is active returns null, and so does a replace that passes a stale session.
            if (currentSession !== current) {
                return null
            }
            val resolvedRequest =
                request.copy(
                    title =
                        request.title.ifBlank {
                            // A blank or whitespace-only title is replaced by one built from the
                            // current wall-clock milliseconds.
                            defaultTitleBuilder(System.currentTimeMillis())
                        },
                )
            val sessionId = "realtime-${UUID.randomUUID()}"
            val created = factory(
                RealtimeMinutesCreationContext(
                    sessionId = sessionId,
                    request = resolvedRequest,
                )
            )
            // Throws if the factory returned a session whose id differs from the one generated
            // above.
            require(created.sessionId == sessionId) { "session factory changed sessionId" }
            currentSession = created
            // The replaced session's running status no longer applies, so the running slot is
            // cleared and null is announced after the lock.
            if (current != null) {
                runningSession = null
            }
            // Registered after currentSession is set and while the lock is held, so the callback's
            // synchronized blocks wait and then see this session as current.
            created.addStateListener(object : RealtimeMinutesStateListener {
                override fun onStateChanged(
                    session: RealtimeMinutesSession,
                    state: RealtimeMinutesState,
                ) {
                    if (state == RealtimeMinutesState.RUNNING) {
                        val shouldNotify =
                            synchronized(this@RealtimeMinutesServiceImpl) {
                                // Promotes only a session that is still current and not already
                                // running, so repeated RUNNING reports and replaced sessions
                                // notify nobody.
                                if (currentSession === session && runningSession !== session) {
                                    runningSession = session
                                    true
                                } else {
                                    false
                                }
                            }
                        if (shouldNotify) {
                            listeners.forEach { it.onRunningSessionChanged(session) }
                        }
                        return
                    }
                    if (state != RealtimeMinutesState.ENDED) {
                        return
                    }
                    // Removes itself once ENDED, so no callback stays attached to a finished
                    // session.
                    session.removeStateListener(this)
                    val shouldNotifyCurrent: Boolean
                    val shouldNotifyRunning: Boolean
                    synchronized(this@RealtimeMinutesServiceImpl) {
                        // A session that was already replaced ends without changing anything or
                        // notifying anyone.
                        if (currentSession !== session) {
                            return
                        }
                        currentSession = null
                        shouldNotifyCurrent = true
                        // Running is cleared only if it held this session; a session that ends
                        // before RUNNING triggers just the current-session notification.
                        shouldNotifyRunning = runningSession === session
                        if (shouldNotifyRunning) {
                            runningSession = null
                        }
                    }
                    if (shouldNotifyCurrent) {
                        listeners.forEach { it.onCurrentSessionChanged(null) }
                    }
                    if (shouldNotifyRunning) {
                        listeners.forEach { it.onRunningSessionChanged(null) }
                    }
                }
            })
            created
        }
        // Notified after the lock is released, so listeners may call back into the service; after
        // a replacement, running is then reported as null.
        listeners.forEach { it.onCurrentSessionChanged(created) }
        if (current != null) {
            listeners.forEach { it.onRunningSessionChanged(null) }
        }
        return created
    }

    // Hands the finished recording over to the offline minutes pipeline.
    private fun submitCompletedAudio(session: RealtimeMinutesSession) {
        // Does nothing without a configured submitter or a recorded audio file.
        val submitter = completedAudioSubmitter ?: return
        val audioFile = session.audioFile ?: return
        // Copies the attributes, so adding the title leaves the session request's map untouched.
        val attributes = session.request.attributes.toMutableMap()
        // A non-blank session title overrides any title already present in the attributes.
        val title = session.title.takeIf { it.isNotBlank() }
        if (title != null) {
            attributes[ATTRIBUTE_TITLE] = title
        }
        // The request id is the prefix plus the session id, e.g.
        // realtime_file_upload:realtime-<uuid>.
        submitter(
            OfflineMinutesRequest(
                audioFile.path,
                REALTIME_UPLOAD_REQUEST_PREFIX + session.sessionId,
                session.request.deviceId,
                audioFile.fid,
                audioFile.durationMs,
                audioFile.sizeBytes,
                options = OfflineMinutesOptions(
                    session.request.sourceLanguage,
                    attributes = attributes,
                ),
            )
        )
    }

    private companion object {
        private const val ATTRIBUTE_TITLE = "title"
        private const val DEFAULT_FIRST_AUDIO_TIMEOUT_MS = 30_000L
        /**
         * 512 * 1024 = 524,288 bytes.
         */
        private const val DEFAULT_MAX_BUFFERED_BYTES = 512 * 1024
        private const val REALTIME_UPLOAD_REQUEST_PREFIX = "realtime_file_upload:"
    }
}
