/*
 * Holds the takeover query currently in flight, so results from superseded or cancelled queries
 * are dropped. begin silently replaces any earlier attempt. complete and runIfCurrent check
 * identity and run their lambdas while holding the lock, so cancel cannot slip in between the
 * check and the delivery.
 */
package com.obtaren.qwnote.quabezo

internal class ConnectionTakeoverQueryState {
    private val lock = Any()
    private var currentAttempt: Attempt? = null

    fun begin(deviceId: String, trigger: QuabezoConnectTrigger): Attempt {
        return Attempt(deviceId, trigger).also { attempt ->
            synchronized(lock) {
                currentAttempt = attempt
            }
        }
    }

    /**
     * The attempt is cleared only if its device id matches; the return value says whether it was.
     */
    fun cancel(deviceId: String): Boolean {
        synchronized(lock) {
            val current = currentAttempt
            val shouldCancel = current?.let { QuabezoIds.matches(it.deviceId, deviceId) } ?: false
            if (shouldCancel) {
                currentAttempt = null
            }
            return shouldCancel
        }
    }

    fun cancelAll() {
        synchronized(lock) {
            currentAttempt = null
        }
    }

    fun complete(attempt: Attempt, deliver: (() -> Unit)? = null): Boolean {
        synchronized(lock) {
            if (currentAttempt !== attempt) return false
            currentAttempt = null
            deliver?.invoke()
            return true
        }
    }

    /**
     * Unlike complete, this leaves the attempt current, so it can run several times before the
     * attempt completes.
     */
    fun runIfCurrent(attempt: Attempt, action: () -> Unit): Boolean {
        synchronized(lock) {
            if (currentAttempt !== attempt) return false
            action()
            return true
        }
    }

    class Attempt(
        val deviceId: String,
        val trigger: QuabezoConnectTrigger,
    )
}
