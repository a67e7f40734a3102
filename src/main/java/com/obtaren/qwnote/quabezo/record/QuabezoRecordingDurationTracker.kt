/*
 * Estimates recording duration between device status reports from a stored baseline of file id,
 * duration, sample time and an advancing flag, adding elapsed wall time while it advances. Device
 * statuses pass through resolveDurationMs before being stored, and recording actions are merged
 * directly; both rewrite the baseline under stateLock. recordingDurationMs reads the estimate at a
 * given timestamp. setMediaPlaybackActive snaps the running value into a new baseline so that time
 * before a toggle is not counted twice.
 */
package com.obtaren.qwnote.quabezo.record

import com.obtaren.qwnote.quabezo.QuabezoRecordingStatus

class QuabezoRecordingDurationTracker(
    private val currentTimeProvider: () -> Long = { System.currentTimeMillis() },
    private val preferLocalDurationOnPause: () -> Boolean = { false }
) {

    private val stateLock = Any()

    // An empty fid means no baseline yet; while advancing, duration grows by the time elapsed
    // since sampledAtMs.
    data class Baseline(
        val fid: String = "",
        val durationMs: Long = 0L,
        val sampledAtMs: Long = 0L,
        val advancing: Boolean = false
    )

    /** 最近一次写入的时长基线；两次状态之间据此外推时长。 */
    @Volatile
    private var baseline: Baseline = Baseline()

    /** 为 false 时基线不随时间推进。 */
    private var mediaPlaybackActive: Boolean = true

    // Recording statuses take the device value, clamped to zero; other statuses may raise it to
    // the local extrapolation when the fid matches the baseline.
    fun resolveDurationMs(status: QuabezoRecordingStatus, nowMs: Long): Long {
        val candidate = status.durationMs.toLong().coerceAtLeast(0L)
        return when (status.audioStatus) {
            DEVICE_STATUS_RECORDING,
            DEVICE_STATUS_REC_STREAMING -> candidate
            DEVICE_STATUS_PAUSED,
            DEVICE_STATUS_PAUSE -> {
                if (!preferLocalDurationOnPause()) {
                    return candidate
                }
                val base = baseline
                // A different non-blank fid, or an empty baseline, leaves nothing to extrapolate
                // from; a blank status fid still merges with the stored baseline.
                if ((status.fid.isNotBlank() && status.fid != base.fid) || base.fid.isBlank()) {
                    return candidate
                }
                // Example: base 10000 sampled at 5000, now 7000, advancing gives 12000, so a
                // device value of 11000 resolves to 12000.
                val extrapolated = if (base.advancing && mediaPlaybackActive) {
                    val elapsed = (nowMs - base.sampledAtMs).coerceAtLeast(0L)
                    base.durationMs + elapsed
                } else {
                    base.durationMs
                }
                maxOf(extrapolated, candidate)
            }
            else -> {
                val base = baseline
                // Same rule as the paused branch but with no preference check, so the local
                // estimate can only raise the reported duration.
                if (status.fid.isNotBlank() && status.fid != base.fid) candidate
                else {
                    val local = when {
                        base.fid.isBlank() -> return candidate
                        else -> {
                            val extrapolated = if (base.advancing && mediaPlaybackActive) {
                                val elapsed = (nowMs - base.sampledAtMs).coerceAtLeast(0L)
                                base.durationMs + elapsed
                            } else {
                                base.durationMs
                            }
                            extrapolated
                        }
                    }
                    maxOf(candidate, local)
                }
            }
        }
    }

    // Only recording or streaming statuses keep the baseline advancing; any other status freezes
    // it at the resolved value.
    fun applyDeviceStatus(status: QuabezoRecordingStatus) {
        val now = currentTimeProvider()
        synchronized(stateLock) {
            val candidate = resolveDurationMs(status, nowMs = now)
            baseline = Baseline(
                fid = status.fid,
                durationMs = candidate.coerceAtLeast(0L),
                sampledAtMs = now,
                advancing = status.audioStatus == DEVICE_STATUS_RECORDING || status.audioStatus == DEVICE_STATUS_REC_STREAMING
            )
        }
    }

    /** 用传入的 [QuabezoRecordingStatus] 写基线；同一 fid 时与本地外推时长取较大值。 */
    fun applyRecordingAction(status: QuabezoRecordingStatus) {
        val now = currentTimeProvider()
        synchronized(stateLock) {
            val prev = baseline
            val candidate = status.durationMs.toLong().coerceAtLeast(0L)
            // A blank incoming fid discards the previous baseline here, unlike in
            // resolveDurationMs.
            val merged = if (status.fid.isBlank() || status.fid != prev.fid) {
                candidate
            } else {
                val extrapolated =
                    if (prev.advancing && mediaPlaybackActive) {
                        val elapsed = (now - prev.sampledAtMs).coerceAtLeast(0L)
                        prev.durationMs + elapsed
                    } else {
                        prev.durationMs
                    }
                maxOf(candidate, extrapolated)
            }
            baseline = Baseline(
                fid = status.fid,
                durationMs = merged.coerceAtLeast(0L),
                sampledAtMs = now,
                advancing = status.audioStatus == DEVICE_STATUS_RECORDING || status.audioStatus == DEVICE_STATUS_REC_STREAMING
            )
        }
    }

    // A timestamp earlier than sampledAtMs adds nothing, so the result never drops below the base
    // duration.
    fun recordingDurationMs(timestampMs: Long): Long {
        synchronized(stateLock) {
            val frozenBase = baseline
            return if (frozenBase.advancing && mediaPlaybackActive) {
                val elapsedSinceLastDeviceStatus =
                    (timestampMs - frozenBase.sampledAtMs).coerceAtLeast(0L)
                frozenBase.durationMs + elapsedSinceLastDeviceStatus
            } else {
                frozenBase.durationMs
            }
        }
    }

    /** 暂停：冻结本轮估算（不推进）；恢复：从冻结值重新开滴答，切断旧区间，避免 elapsed 暴增。 */
    fun setMediaPlaybackActive(active: Boolean) {
        synchronized(stateLock) {
            // Repeating the current state returns early so that the sample time is not reset.
            if (mediaPlaybackActive == active) return
            val now = currentTimeProvider()
            val prev = baseline
            // Time accrued under the old state is folded in first; e.g. base 3000, advancing since
            // 1000, paused at 4000, snaps to 6000, and resuming later counts from 6000.
            val snappedMs = prev.durationMs + if (prev.advancing && mediaPlaybackActive) {
                (now - prev.sampledAtMs).coerceAtLeast(0L)
            } else {
                0L
            }
            baseline = Baseline(
                fid = prev.fid,
                durationMs = snappedMs,
                sampledAtMs = now,
                advancing = prev.advancing
            )
            // Set last because snappedMs must use the previous flag.
            mediaPlaybackActive = active
        }
    }

    private companion object {
        const val DEVICE_STATUS_PAUSE = "pause"
        const val DEVICE_STATUS_PAUSED = "paused"
        const val DEVICE_STATUS_RECORDING = "recording"
        const val DEVICE_STATUS_REC_STREAMING = "rec_streaming"
    }
}
