/*
 * Turns raw device recording events into deduplicated recording or idle reports for the report
 * callback. Each onDeviceStatus call works out the new state and any outcome inside the lock, then
 * calls report after leaving it, so the callback never runs while the lock is held. suppressIdle
 * and close only set flags that later events read.
 */
package com.obtaren.qwnote.quabezo

/**
 * 设备录音状态观察器：把设备录音状态事件折叠成 "recording" / "idle" 上报。
 *
 * - recording/rec_streaming：fid 变化或此前不处于录音状态时上报 recording（需已有有效 fid）。
 * - pause/paused：只更新本地状态与 fid，不上报。
 * - idle：已处于 idle、尚无状态且 action 不是 stop、或被 [suppressIdle] 抑制时不上报，否则上报 idle。
 * - [close] 之后忽略所有事件。
 *
 * 内部状态由 [lock] 守护；[report] 在锁外调用。
 */
class QuabezoRecordDeviceStatusReporter(
    private val report: (QuabezoRecordDeviceStatus, fileId: Long?) -> Unit,
) {
    private enum class State {
        UNKNOWN,
        RECORDING,
        PAUSE,
        IDLE,
    }

    private val lock = Any()
    private var state = State.UNKNOWN
    /** 最近一次有效录音的 fid，0 表示尚无。 */
    private var lastFileId = 0L
    /** 抑制下一次 idle 上报；下一次 idle 或 recording 事件时清除。 */
    private var suppressNextIdle = false
    /** 关闭后不再处理设备事件。 */
    private var closed = false

    /**
     * 处理新的设备录音状态事件。
     */
    fun onDeviceStatus(status: QuabezoRecordingStatus) {
        var outcome: Pair<QuabezoRecordDeviceStatus, Long?>? = null
        synchronized(lock) {
            // After close, the lock block exits early, outcome stays null and nothing is reported.
            if (closed) return@synchronized
            // A fid that fails to parse or is not positive, such as "" or "0", becomes null and
            // leaves lastFileId unchanged.
            val fileId = status.fid.toLongOrNull()?.takeIf { it > 0L }
            when (status.audioStatus) {
                DEVICE_STATUS_RECORDING, DEVICE_STATUS_REC_STREAMING -> {
                    // Example: in RECORDING with lastFileId 5, fid "7" reports RECORDING with 7,
                    // and a repeated "7" reports nothing. With no valid fid yet, recording is
                    // entered silently, and the first later valid fid reports.
                    val fileIdChanged = fileId != null && fileId != lastFileId
                    if (fileId != null) lastFileId = fileId
                    val effectiveFileId = lastFileId
                    val shouldReport = effectiveFileId > 0L &&
                        (state != State.RECORDING || fileIdChanged)
                    state = State.RECORDING
                    suppressNextIdle = false
                    if (shouldReport) {
                        outcome = QuabezoRecordDeviceStatus.RECORDING to effectiveFileId
                    }
                }
                // Pause leaves RECORDING, so a later recording event reports again even with the
                // same fid.
                DEVICE_STATUS_PAUSED, DEVICE_STATUS_PAUSE -> {
                    if (fileId != null) lastFileId = fileId
                    state = State.PAUSE
                }
                DEVICE_STATUS_IDLE -> {
                    val isStop = status.action == ACTION_STOP
                    // Example: if the first event seen is idle without stop, nothing is reported
                    // but state still becomes IDLE, so later idles stay silent too.
                    val shouldReport = state != State.IDLE &&
                        !(!isStop && state == State.UNKNOWN) &&
                        !suppressNextIdle
                    state = State.IDLE
                    suppressNextIdle = false
                    if (shouldReport) {
                        outcome = QuabezoRecordDeviceStatus.IDLE to null
                    }
                }
            }
        }
        outcome?.let { (deviceStatus, fileId) -> report(deviceStatus, fileId) }
    }

    /**
     * 抑制下一次 idle 上报。
     */
    fun suppressIdle() {
        synchronized(lock) {
            suppressNextIdle = true
        }
    }

    /**
     * 关闭后忽略后续设备状态事件。
     */
    fun close() {
        synchronized(lock) {
            closed = true
        }
    }

    private companion object {
        // 设备上报状态取值
        const val DEVICE_STATUS_PAUSED = "paused"
        const val DEVICE_STATUS_PAUSE = "pause"
        const val DEVICE_STATUS_IDLE = "idle"
        const val DEVICE_STATUS_RECORDING = "recording"
        const val DEVICE_STATUS_REC_STREAMING = "rec_streaming"
        const val ACTION_STOP = "stop"
    }
}
