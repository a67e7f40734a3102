/*
 * Turns device audio status strings into acquire and release calls on injected wake-lock
 * callbacks, holding at most one acquisition at a time. Every entry point runs under one monitor,
 * so the acquired and closed flags stay consistent across threads. After close has run, status
 * updates are ignored for good, while release still frees a lock that is held.
 */
package com.obtaren.qwnote.quabezo

internal class QuabezoRecordingWakeLockCoordinator(
    private val acquireWakeLock: (String) -> Unit,
    private val releaseWakeLock: (String) -> Unit,
) {
    private val lock = Any()
    private var acquired = false
    private var closed = false

    fun close(reason: String) {
        synchronized(lock) {
            closed = true
            if (acquired) {
                releaseWakeLock(reason)
                acquired = false
            }
        }
    }

    fun onDeviceStatus(audioStatus: String) {
        synchronized(lock) {
            if (closed) return
            // Status strings outside the listed ones change nothing. For example, "recording" then
            // "paused" acquires once, and a following "idle" releases once.
            when (audioStatus) {
                DEVICE_STATUS_IDLE -> {
                    if (acquired) {
                        releaseWakeLock("device_status_idle")
                        acquired = false
                    }
                }
                DEVICE_STATUS_REC_STREAMING,
                DEVICE_STATUS_RECORDING,
                DEVICE_STATUS_PAUSED,
                DEVICE_STATUS_PAUSE,
                -> {
                    if (!acquired) {
                        acquireWakeLock("device_status_$audioStatus")
                        acquired = true
                    }
                }
            }
        }
    }

    /**
     * Unlike onDeviceStatus, this does not check closed. A call with nothing held does nothing.
     */
    fun release(reason: String) {
        synchronized(lock) {
            if (acquired) {
                releaseWakeLock(reason)
                acquired = false
            }
        }
    }

    companion object {
        private const val DEVICE_STATUS_REC_STREAMING = "rec_streaming"
        private const val DEVICE_STATUS_RECORDING = "recording"
        private const val DEVICE_STATUS_PAUSED = "paused"
        private const val DEVICE_STATUS_PAUSE = "pause"
        private const val DEVICE_STATUS_IDLE = "idle"
    }
}
