/*
 * Adds rules on top of the session's audio-source calls: which sources are offered given call
 * state, and only one source change at a time. select and prepareSource both claim
 * operationInProgress under the lock and then run changeSource, which refreshes the current
 * source, computes a target and switches only when it differs. Every path ends in endOperation,
 * which clears the flag and runs a prepareSource that arrived while busy. isActive is checked
 * again after each asynchronous step, and callbacks are skipped once it is false.
 */
package com.obtaren.qwnote.quabezo.realtime

import com.obtaren.qwnote.quabezo.AudioSourceInfo
import com.obtaren.qwnote.quabezo.QuabezoSession
import com.obtaren.qwnote.quabezo.audio.QuabezoAudioState
import com.obtaren.qwnote.quabezo.audio.QuabezoAudioStateListener
import com.obtaren.qwnote.iot.callback.Callback

/**
 * Audio-source authority for realtime sessions.
 *
 * Session-level commands and queries are owned by [com.obtaren.qwnote.quabezo.QuabezoSession].
 */
internal class QuabezoRealtimeAudioServiceImpl(
    private val session: QuabezoSession,
    private val isActive: () -> Boolean,
    private val canSwitchManually: () -> Boolean,
) : QuabezoRealtimeAudioService {

    override val supportedSources: Set<Int>
        get() = session.supportedAudioSources

    /**
     * During a call only call sources are offered, otherwise only non-call ones, in declared
     * order.
     */
    override val availableSources: Set<Int>
        get() = supportedSources.filterTo(linkedSetOf()) { QuabezoAudioState.isCallSource(it) == session.isInCall() }

    /**
     * Reads operationInProgress without the lock, so select checks it again under the lock.
     */
    override val canSelect: Boolean
        get() = supportedSources.size > 1 && isActive() && canSwitchManually() && !operationInProgress &&
            availableSources.isNotEmpty()

    override val state: QuabezoAudioState
        get() {
            val audioState = session.audioState
            // With exactly one declared source, that source is reported regardless of what the
            // session reports.
            val supportedSource = supportedSources.singleOrNull()
            return if (supportedSource == null) {
                audioState
            } else {
                audioState.copy(source = com.obtaren.qwnote.quabezo.AudioSourceInfo(supportedSource, 0))
            }
        }

    override fun refresh(callback: Callback<com.obtaren.qwnote.quabezo.AudioSourceInfo>) {
        // One declared source succeeds without asking the device; none fails with
        // ERROR_UNAVAILABLE.
        supportedSources.singleOrNull()?.let {
            callback.onSuccess(com.obtaren.qwnote.quabezo.AudioSourceInfo(it, 0))
            return
        }
        if (supportedSources.isEmpty()) {
            callback.onException(ERROR_UNAVAILABLE, "device has no declared audio sources")
            return
        }
        session.queryAudioSource(callback)
    }

    override fun select(source: Int, callback: Callback<Unit>) {
        // Only membership in the declared set is checked here; changeSource later checks it
        // against call state.
        if (canSelect && source in supportedSources) {
            val started = synchronized(this) {
                if (operationInProgress || !isActive()) {
                    false
                } else {
                    operationInProgress = true
                    true
                }
            }
            if (started) {
                // The target ignores state, and the Int? result is reduced to Unit, so the caller
                // cannot tell whether a switch happened.
                changeSource({ source }, true, object : Callback<Int?> {
                    override fun onSuccess(value: Int?) {
                        callback.onSuccess(Unit)
                    }

                    override fun onException(code: String, msg: String) {
                        callback.onException(code, msg)
                    }
                })
                return
            }
        }
        callback.onException(ERROR_UNAVAILABLE, "audio source cannot be changed now")
    }

    override fun addListener(listener: QuabezoAudioStateListener) {
        session.addAudioStateListener(listener)
    }

    override fun removeListener(listener: QuabezoAudioStateListener) {
        session.removeAudioStateListener(listener)
    }

    /**
     * Automatic path: the target is computed from refreshed state; when inactive it returns
     * without invoking the callback.
     */
    internal fun prepareSource(
        target: (QuabezoAudioState) -> Int,
        callback: Callback<Int?>,
    ) {
        synchronized(this) {
            if (!isActive()) return
            if (operationInProgress) {
                // Retried once the running operation ends.
                val previous = pendingOperation
                pendingOperation = { previous?.invoke(); prepareSource(target, callback) }
                return
            }
            operationInProgress = true
        }
        changeSource(target, false, callback)
    }

    private fun changeSource(
        target: (QuabezoAudioState) -> Int,
        manual: Boolean,
        callback: Callback<Int?>,
    ) {
        refresh(object : Callback<com.obtaren.qwnote.quabezo.AudioSourceInfo> {
            override fun onSuccess(value: com.obtaren.qwnote.quabezo.AudioSourceInfo) {
                if (!isActive()) {
                    endOperation()
                    return
                }
                // Puts the freshly queried source into the state passed to target.
                val state = state.copy(source = value)
                val desired = target(state)
                // A manual change checks canSwitchManually again, since it may have changed during
                // the refresh.
                if ((manual && !canSwitchManually()) || desired !in availableSources) {
                    finishFailure(callback, ERROR_UNAVAILABLE, "audio source is unavailable in current state")
                    return
                }
                // null means already on the target; a number means the session switched to that
                // source.
                if (state.effectiveSource == desired) {
                    endOperation()
                    if (isActive()) callback.onSuccess(null)
                    return
                }
                session.switchAudioSource(desired, object : Callback<Unit> {
                    override fun onSuccess(value: Unit) {
                        // The flag is cleared and any pending request runs before the caller is
                        // notified.
                        endOperation()
                        if (isActive()) callback.onSuccess(desired)
                    }

                    override fun onException(code: String, msg: String) {
                        finishFailure(callback, code, msg)
                    }
                })
            }

            override fun onException(code: String, msg: String) {
                finishFailure(callback, code, msg)
            }
        })
    }

    /**
     * Volatile because canSelect reads it without the lock.
     */
    @Volatile
    private var operationInProgress = false
    private var pendingOperation: (() -> Unit)? = null

    private fun endOperation() {
        val next = synchronized(this) {
            operationInProgress = false
            pendingOperation.also { pendingOperation = null }
        }
        // Runs outside the lock; the pending prepareSource claims the flag again itself.
        if (next != null && isActive()) next()
    }

    private fun finishFailure(callback: Callback<Int?>, code: String, message: String) {
        endOperation()
        // Failures are reported only while still active.
        if (isActive()) callback.onException(code, message)
    }

    companion object {
        const val ERROR_UNAVAILABLE = "audio_source_unavailable"
    }
}
