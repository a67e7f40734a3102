/*
 * Collapses device recording events into one onStarted and one onStopped call per recording, using
 * a three-state flag guarded by the lock, with both callbacks run outside the lock.
 */
package com.obtaren.qwnote.quabezo

/**
 * AI 纪要录音与设备文件同步协调。
 *
 * 录音开始时回调 onStarted；录音结束时回调 onStopped。
 * 状态按事件去重：重复的录音状态不会反复触发回调。
 */
class QuabezoRecordingFileSyncCoordinator(
    private val onStarted: () -> Unit,
    private val onStopped: (String) -> Unit,
) {
    private val lock = Any()
    /**
     * null means unknown (at first and after reset), true means active and false means stopped.
     */
    private var recordingActive: Boolean? = null

    /**
     * 设备状态变化。
     */
    fun onDeviceStatus(status: QuabezoRecordingStatus) {
        // Pause counts as active, and statuses not listed here are ignored.
        when (status.audioStatus) {
            DEVICE_STATUS_RECORDING,
            DEVICE_STATUS_REC_STREAMING,
            DEVICE_STATUS_PAUSED,
            DEVICE_STATUS_PAUSE,
            -> startIfNeeded()
            DEVICE_STATUS_IDLE -> notifyRecordingStopped(status.action == ACTION_STOP)
        }
    }

    /**
     * 录音结束时调用。
     * 已结束时不重复回调；状态未知时仅在 [forceResume] 为 true 时回调。
     */
    fun notifyRecordingStopped(forceResume: Boolean) {
        val stopAlreadyLogged = synchronized(lock) {
            // Example: after reset, idle without stop does nothing, while idle with stop calls
            // onStopped and sets the flag to false.
            if (recordingActive == false || (recordingActive == null && !forceResume)) {
                true
            } else {
                recordingActive = false
                false
            }
        }
        if (!stopAlreadyLogged) onStopped("recording_finished")
    }

    /**
     * 清空录音状态。
     */
    fun reset() {
        synchronized(lock) {
            recordingActive = null
        }
    }

    private fun startIfNeeded() {
        val shouldStart = synchronized(lock) {
            if (recordingActive == true) {
                // This non-local return leaves startIfNeeded with the lock released, so onStarted
                // fires only when the flag changes from null or false to true.
                return
            }
            recordingActive = true
            true
        }
        if (shouldStart) {
            onStarted()
        }
    }

    private companion object {
        const val DEVICE_STATUS_PAUSED = "paused"
        const val DEVICE_STATUS_PAUSE = "pause"
        const val DEVICE_STATUS_IDLE = "idle"
        const val DEVICE_STATUS_RECORDING = "recording"
        const val DEVICE_STATUS_REC_STREAMING = "rec_streaming"
        const val ACTION_STOP = "stop"
    }
}
