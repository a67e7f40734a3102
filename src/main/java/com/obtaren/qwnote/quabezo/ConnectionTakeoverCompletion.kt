/*
 * Tracks one connection takeover at a time and completes its callback only once two things have
 * happened, in either order: the takeover request was accepted and the matching device reported
 * connected. A single current Attempt, guarded by the lock, is the shared state; begin swaps it
 * in, and every completing path clears it under the lock, then cancels the timeout and calls the
 * callback outside the lock. Attempts are compared by identity, so a stale attempt can never
 * finish a newer one. If neither order completes in time, a scheduled timeout fails the attempt.
 */
package com.obtaren.qwnote.quabezo

import com.obtaren.qwnote.iot.callback.Callback

internal class ConnectionTakeoverCompletion(
    private val scheduleTimeout: (Runnable, Long) -> Unit,
    private val cancelTimeout: (Runnable) -> Unit,
    private val timeoutMs: Long,
) {
    private val lock = Any()
    private var currentAttempt: Attempt? = null

    /**
     * Returns true while the caller still has to wait for the device to connect. Returns false if
     * the attempt is stale or has just completed because the device had already connected.
     */
    fun onRequestAccepted(attempt: Attempt): Boolean {
        var shouldWait = false
        var success = false
        synchronized(lock) {
            if (currentAttempt !== attempt) {
                return@synchronized
            }
            shouldWait = true
            attempt.requestAccepted = true
            if (attempt.deviceConnected) {
                currentAttempt = null
                shouldWait = false
                success = true
            }
        }
        // The callback runs after the lock is released, so it can safely call back into this
        // class.
        if (success) {
            cancelTimeout(attempt.timeoutTask)
            attempt.callback.onSuccess(Unit)
        }
        return shouldWait
    }

    fun begin(deviceId: String, callback: Callback<Unit>): Attempt {
        val attempt = Attempt(deviceId, callback)
        // The timeout goes through fail, which does nothing once the attempt has been completed,
        // cancelled or replaced.
        attempt.timeoutTask = Runnable {
            fail(attempt, ERROR_CONNECTION_TAKEOVER_TIMEOUT, "device connection takeover timed out")
        }
        val previousAttempt: Attempt?
        synchronized(lock) {
            previousAttempt = currentAttempt
            currentAttempt = attempt
        }
        scheduleTimeout(attempt.timeoutTask, timeoutMs)
        // The replaced attempt is failed only after the swap, so it can no longer be completed by
        // a late accept or connect event.
        if (previousAttempt != null) {
            cancelTimeout(previousAttempt.timeoutTask)
            previousAttempt.callback.onException(
                ERROR_CONNECTION_TAKEOVER_REPLACED,
                "device connection takeover was replaced"
            )
        }
        return attempt
    }

    fun onDeviceConnected(deviceId: String) {
        val attempt: Attempt?
        synchronized(lock) {
            // The connected flag is recorded even before acceptance, so a later onRequestAccepted
            // finishes the attempt at once.
            val matchingAttempt = currentAttempt?.takeIf { QuabezoIds.matches(it.deviceId, deviceId) }
                ?.apply {
                    deviceConnected = true
                }
            attempt = matchingAttempt?.takeIf { it.requestAccepted }
                ?.also {
                    currentAttempt = null
                }
        }
        if (attempt != null) {
            cancelTimeout(attempt.timeoutTask)
            attempt.callback.onSuccess(Unit)
        }
    }

    /**
     * Only the current attempt can fail; repeated or stale calls are ignored, so the callback
     * fires at most once.
     */
    fun fail(attempt: Attempt, code: String, message: String) {
        synchronized(lock) {
            if (currentAttempt !== attempt) {
                return
            }
            currentAttempt = null
        }
        cancelTimeout(attempt.timeoutTask)
        attempt.callback.onException(code, message)
    }

    fun cancel(code: String, message: String) {
        val attempt: Attempt?
        synchronized(lock) {
            attempt = currentAttempt
            currentAttempt = null
        }
        if (attempt == null) {
            return
        }
        cancelTimeout(attempt.timeoutTask)
        attempt.callback.onException(code, message)
    }

    fun isPending(deviceId: String): Boolean {
        synchronized(lock) {
            return currentAttempt?.let { QuabezoIds.matches(it.deviceId, deviceId) } ?: false
        }
    }

    /**
     * The two flags record which of the two required events has arrived.
     */
    internal class Attempt(
        val deviceId: String,
        internal val callback: Callback<Unit>,
    ) {
        internal var deviceConnected = false
        internal var requestAccepted = false
        internal lateinit var timeoutTask: Runnable
    }

    private companion object {
        const val ERROR_CONNECTION_TAKEOVER_TIMEOUT = "quabezo_connection_takeover_timeout"
        const val ERROR_CONNECTION_TAKEOVER_REPLACED = "quabezo_connection_takeover_replaced"
    }
}
