/*
 * Sends at most one file_sync statistics event for a file transfer. start records the start on the
 * elapsed clock and asks the history callback for the first sync time. finish then commits the
 * result, sizes, time cost and time since the first sync. closeWithoutResult ends the instance
 * with no event. All three share one lock and the closed flag, so whichever of finish or
 * closeWithoutResult runs first decides the outcome.
 */
package com.obtaren.qwnote.quabezo.file

import android.os.SystemClock
import com.alibaba.qwen.minicore.statistics.QNStatistics
import com.obtaren.qwnote.quabezo.QuabezoDeviceType
import com.obtaren.qwnote.quabezo.QuabezoFileTransferMode

class QuabezoFileSyncStatistics(
    private val deviceType: QuabezoDeviceType,
    private val transferMode: QuabezoFileTransferMode,
    private val isRealtimeStream: Boolean,
    private val durationSec: Long,
    private val recordSyncStarted: (Long) -> QuabezoFileSyncHistory.Entry
) {
    private val lock = Any()
    /**
     * Stays null until start runs; finish uses it both to measure timeCost and to skip syncs that
     * never started.
     */
    private var startedAtElapsedMs: Long? = null
    private var timeSinceFirstSyncMs = 0L
    private var closed = false

    fun start() = synchronized(lock) {
        // Repeated starts and starts after closing are ignored, so the history counter is raised
        // at most once per instance.
        if (startedAtElapsedMs != null || closed) return@synchronized
        val syncAtMs = System.currentTimeMillis()
        startedAtElapsedMs = SystemClock.elapsedRealtime()
        // Wall-clock time is compared with the stored first time, while elapsedRealtime is kept
        // separately for measuring duration.
        timeSinceFirstSyncMs = syncAtMs - recordSyncStarted(syncAtMs).firstSyncTimeMs
    }

    fun finish(
        success: Boolean,
        errorCode: String,
        fileSize: Long = 0L,
        completedDurationSec: Long? = null,
        realtimeCompletion: Boolean = isRealtimeStream
    ): Unit = synchronized(lock) {
        val startedAt = startedAtElapsedMs
        // Only report once, and only for started syncs unless this is a realtime stream.
        if (closed || (startedAt == null && !isRealtimeStream)) return@synchronized
        closed = true
        // timeCost is 0 for realtime completions and unstarted syncs. fileDuration uses the
        // constructor's durationSec when no completed duration is given.
        QNStatistics.commit(
            "minutes",
            "file_sync",
            mapOf(
                "quabezoDeviceType" to deviceType.name,
                "transferType" to transferMode.name,
                "success" to if (success) "1" else "0",
                "errorCode" to errorCode,
                "isRealtimeStream" to if (realtimeCompletion) "1" else "0"
            ),
            mapOf(
                "fileDuration" to (completedDurationSec ?: durationSec).toDouble(),
                "fileSize" to fileSize.toDouble(),
                "timeCost" to if (realtimeCompletion || startedAt == null) 0.0 else (SystemClock.elapsedRealtime() - startedAt).toDouble(),
                "timeSinceFirstSync" to timeSinceFirstSyncMs.toDouble()
            )
        )
    }

    fun closeWithoutResult() = synchronized(lock) {
        closed = true
    }
}
