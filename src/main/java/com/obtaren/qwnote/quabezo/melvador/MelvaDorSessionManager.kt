/*
 * Watches the active Quabezo session for device-side stream commands and turns each start/stop pair
 * into one QuabezoMelvaDorSession; it also turns synced offline recordings into memos. Session
 * callbacks move a message listener onto whichever session is active, and that listener's messages
 * reach handleSessionMessage, which starts or finishes the current memo session. A lock-guarded
 * currentBinding allows at most one memo session at a time. That session's own state listener
 * clears the binding on FINISHING or ENDED and notifies MelvaDorSessionListeners. After close(),
 * the closed flag makes the message, start and file paths return early.
 */
package com.obtaren.qwnote.quabezo.melvador

import android.util.Log
import com.obtaren.qwnote.quabezo.Quabezo
import com.obtaren.qwnote.quabezo.QuabezoDeviceType
import com.obtaren.qwnote.quabezo.QuabezoLocalFileListener
import com.obtaren.qwnote.quabezo.QuabezoRecordType
import com.obtaren.qwnote.quabezo.QuabezoSession
import com.obtaren.qwnote.quabezo.QuabezoSessionListener
import com.obtaren.qwnote.quabezo.QuabezoSyncedFile
import com.obtaren.qwnote.quabezo.DtIotQuabezoCmd
import com.obtaren.qwnote.quabezo.IotMessage
import com.obtaren.qwnote.quabezo.IotMessageListener
import com.obtaren.qwnote.iot.connection.ConnectionEnv
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 监听灵记主会话命令，并为每段语音创建一个内部 MelvaDor 会话。
 *
 * - [bindMessageListener]: 监听灵记会话发出的语音起止命令。
 * - [startMelvaDorSession]: 收到 start 命令时启动新的语音段 session。
 */
internal class MelvaDorSessionManager(
    private val quabezo: Quabezo,
    private val melvaDorService: MelvaDorService,
    private val asrEngineFactory: MelvaDorAsrEngineFactory = QuabezoMelvaDorAsrEngineFactory(),
    private val statisticsReporter: MelvaDorStatisticsReporter = MelvaDorStatistics
) : QuabezoSessionListener, QuabezoLocalFileListener {
    /**
     * Keeps the memo session together with the exact state listener registered on it, so that same
     * listener can be removed when the binding is released.
     */
    private data class CurrentSessionBinding(
        val session: QuabezoMelvaDorSession,
        val stateListener: MelvaDorStateListener
    )

    /**
     * Pairs a Quabezo session with the listener instance added to it, so removal targets that same
     * instance.
     */
    private data class SessionMessageBinding(
        val session: QuabezoSession,
        val listener: IotMessageListener
    )

    /**
     * Holds the single live memo session; it is set and cleared only under lock and read without
     * it through currentSession.
     */
    @Volatile
    private var currentBinding: CurrentSessionBinding? = null
    /**
     * Last session seen by onActiveSessionChanged, compared by identity so a repeated notification
     * is skipped.
     */
    @Volatile
    private var activeSession: QuabezoSession? = null

    /**
     * Once true it stays true, and the callbacks check it so nothing new is bound or started after
     * close().
     */
    @Volatile
    private var closed = false
    private val listeners = CopyOnWriteArrayList<MelvaDorSessionListener>()
    /**
     * One message binding per device sn; a different session with the same sn replaces the old
     * binding.
     */
    private val messageBindings = ConcurrentHashMap<String, SessionMessageBinding>()
    /**
     * Guards the check-and-set of currentBinding between concurrent start commands and state
     * changes.
     */
    private val lock = Any()

    val currentSession: QuabezoMelvaDorSession?
        get() = currentBinding?.session

    /**
     * Registers for session and local-file callbacks as soon as the manager exists; close() undoes
     * both.
     */
    init {
        quabezo.addSessionListener(this)
        quabezo.addLocalFileListener(this)
    }

    /**
     * Stores the new binding first, then inspects what it replaced: if the same session was
     * already bound, the old binding is restored so the session never gets two listeners;
     * otherwise the replaced session's listener is removed and the new one added.
     */
    private fun bindMessageListener(session: QuabezoSession) {
        if (closed) return
        val listener = IotMessageListener { message -> handleSessionMessage(session, message) }
        val next = SessionMessageBinding(session, listener)
        val previous = messageBindings.put(session.sn, next)
        if (previous?.session === session) {
            messageBindings[session.sn] = previous
            return
        }
        previous?.session?.removeMessageListener(previous.listener)
        session.addMessageListener(listener)
    }

    /**
     * 收到语音开始命令时创建并启动当前 session。
     */
    private fun startMelvaDorSession(session: QuabezoSession) {
        // A repeated start for the session already recording is ignored; a start from any other
        // session first fails the current memo as replaced.
        currentSession?.let { current ->
            if (current.belongsTo(session)) return
            current.failReplaced()
        }

        // Matches the bound device by devId, by exact sn, or by a bound sn ending with the session
        // sn (bound ABC123 matches session 123); with no match, type falls back to OTHER and
        // account type to -1.
        val boundDevice = quabezo.getBoundDevicesSync()
            .firstOrNull {
                it.devId == session.deviceId ||
                    it.sn == session.sn ||
                    it.sn.endsWith(session.sn)
            }
        val currentSession = QuabezoMelvaDorSession(
            quabezoSession = session,
            deviceType = boundDevice?.type ?: QuabezoDeviceType.OTHER,
            asrRequest = MelvaDorAsrRequest(
                deviceId = session.deviceId,
                accountType = boundDevice?.accountType ?: -1,
                accountId = boundDevice?.accountId.orEmpty()
            ),
            asrEngineFactory = asrEngineFactory,
            melvaDorService = melvaDorService,
            melvaDorFileStore = ConnectionEnv.context()?.let { QuabezoMelvaDorFileStore(it) },
            statisticsReporter = statisticsReporter
        )
        val stateListener = MelvaDorStateListener { state ->
            handleSessionState(currentSession, state)
        }
        currentSession.addStateListener(stateListener)

        // The binding is taken only if the manager is open and nothing is bound, so if the
        // previous memo has not released its binding yet, or another start won the race, this
        // session is detached and cancelled instead.
        val acceptedSession = synchronized(lock) {
            if (closed || currentBinding != null) {
                false
            } else {
                currentBinding = CurrentSessionBinding(currentSession, stateListener)
                true
            }
        }
        if (!acceptedSession) {
            currentSession.removeStateListener(stateListener)
            currentSession.cancel()
            return
        }

        // Listeners learn of the new session before start(), so if start() reports FINISHING or
        // ENDED at once, the null notice from handleSessionState still arrives after it.
        notifyCurrentSessionChanged(currentSession)
        currentSession.start()
    }

    fun close() {
        if (closed) return
        closed = true
        quabezo.removeSessionListener(this)
        quabezo.removeLocalFileListener(this)
        // Iterates a snapshot copy before the map is cleared.
        messageBindings.values.toList().forEach { binding ->
            binding.session.removeMessageListener(binding.listener)
        }
        messageBindings.clear()
        activeSession = null
        currentSession?.cancel()
        // Listeners are cleared only after cancel(), so a release notice raised while cancelling
        // can still reach them.
        listeners.clear()
    }

    /**
     * Moves the message listener to the new active session, then fails the current memo if it does
     * not belong to that session, including when it is null.
     */
    override fun onActiveSessionChanged(session: QuabezoSession?) {
        val previous = activeSession
        if (previous === session) return
        activeSession = session

        // The two-argument remove drops the old binding only if it is still the one read, keeping
        // a newer binding stored under the same sn.
        previous?.let { previousSession ->
            messageBindings[previousSession.sn]?.let { binding ->
                if (binding.session === previousSession &&
                    messageBindings.remove(previousSession.sn, binding)
                ) {
                    binding.session.removeMessageListener(binding.listener)
                }
            }
        }
        session?.let { bindMessageListener(it) }

        val current = currentSession ?: return
        if (session == null || !current.belongsTo(session)) {
            current.failDisconnected()
        }
    }

    /**
     * Accepts only STREAM_PACKET_SEND packets whose body source is device; start opens a memo
     * session, stop finishes the current one only if it belongs to this session, and other process
     * values are ignored.
     */
    private fun handleSessionMessage(session: QuabezoSession, message: IotMessage) {
        if (closed) return
        if (message.cmd != DtIotQuabezoCmd.STREAM_PACKET_SEND.cmd) return
        val body = message.body ?: return
        if (body.optString(KEY_SOURCE) != SOURCE_DEVICE) return

        when (body.optString(KEY_PROCESS)) {
            PROCESS_START -> startMelvaDorSession(session)
            PROCESS_STOP -> {
                // Stop carries fid, the ogg audio path and a duration in seconds.
                val current = currentSession?.takeIf { it.belongsTo(session) } ?: return
                    current.finish(
                        fid = body.optLong(KEY_FID),
                        path = body.optString(KEY_AUDIO_PATH),
                        durationSeconds = body.optLong(KEY_DURATION_SECONDS)
                    )
            }
        }
    }

    /**
     * Only FINISHING and ENDED release the binding, and only while it still holds this session, so
     * a late change from a replaced session cannot clear a newer one; the return inside
     * synchronized leaves the whole method.
     */
    private fun handleSessionState(session: QuabezoMelvaDorSession, state: MelvaDorState) {
        if (state != MelvaDorState.FINISHING && state != MelvaDorState.ENDED) return
        val removed = synchronized(lock) {
            val binding = currentBinding
            if (binding?.session !== session) return
            currentBinding = null
            binding
        }
        removed.session.removeStateListener(removed.stateListener)
        notifyCurrentSessionChanged(null)
    }

    /**
     * A newly added listener immediately receives the current session, possibly null; re-adding
     * one does nothing.
     */
    fun addListener(listener: MelvaDorSessionListener) {
        if (listeners.addIfAbsent(listener)) {
            listener.onCurrentSessionChanged(currentSession)
        }
    }

    fun removeListener(listener: MelvaDorSessionListener) {
        listeners.remove(listener)
    }

    /**
     * Records of other types or with a blank path are skipped.
     */
    override fun onLocalFileReady(session: QuabezoSession, record: QuabezoSyncedFile) {
        if (closed) return
        if (record.type != QuabezoRecordType.OFFLINE_AUDIO_MEMO) return
        if (record.audioPath.isBlank()) return

        val file = File(record.audioPath)
        // Uses the record time if positive, else the file's modification time if positive
        // (File.lastModified gives 0 for a missing file), else now.
        val createdAtMs = record.createdAtMs.takeIf { it > 0 }
            ?: file.lastModified().takeIf { it > 0 }
            ?: System.currentTimeMillis()
        // Negative durations are clamped, e.g. -5 becomes 0; success is ignored and failures are
        // only logged.
        melvaDorService.createOfflineMelvaDor(
            OfflineMelvaDorCreateRequest(
                audioPath = file.absolutePath,
                durationMs = record.durationMs.coerceAtLeast(0),
                createdAtMs = createdAtMs
            ),
            object : MelvaDorCreateCallback {
                override fun onSuccess(melvaDor: MelvaDorItem) = Unit

                override fun onFailure(code: String, message: String) {
                    Log.e(
                        TAG,
                        "[onLocalFileReady] create failed deviceId=${session.deviceId} fid=${record.fid} code=$code message=$message"
                    )
                }
            }
        )
    }

    private fun notifyCurrentSessionChanged(session: QuabezoMelvaDorSession?) {
        listeners.forEach { it.onCurrentSessionChanged(session) }
    }

    /**
     * Keys and values read from the STREAM_PACKET_SEND message body.
     */
    private companion object {
        const val TAG = "QuabezoMelvaDorService"
        const val KEY_SOURCE = "source"
        const val SOURCE_DEVICE = "device"
        const val KEY_PROCESS = "process"
        const val PROCESS_START = "start"
        const val PROCESS_STOP = "stop"
        const val KEY_FID = "fid"
        const val KEY_AUDIO_PATH = "oggPath"
        const val KEY_DURATION_SECONDS = "duration"
    }
}
