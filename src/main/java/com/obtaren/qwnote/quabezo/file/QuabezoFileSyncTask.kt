/*
 * Tracks one device file's sync as an immutable snapshot that moves from PENDING to SYNCING and
 * then to exactly one of SUCCEEDED, FAILED or CANCELLED. Each callback copies the snapshot under
 * one lock. Callbacks for another fid are ignored, and nothing changes once a terminal state is
 * reached. Terminal moves also finish the statistics. After the lock is released, the state
 * listener gets the old and new snapshot.
 */
package com.obtaren.qwnote.quabezo.file

import com.obtaren.qwnote.quabezo.QuabezoDeviceFile
import com.obtaren.qwnote.quabezo.QuabezoDeviceType
import com.obtaren.qwnote.quabezo.QuabezoFileSyncSnapshot
import com.obtaren.qwnote.quabezo.QuabezoFileSyncTaskState
import com.obtaren.qwnote.quabezo.QuabezoFileTransferMode
import com.obtaren.qwnote.quabezo.QuabezoSyncedFile
import java.io.File

class QuabezoFileSyncTask(
    val file: QuabezoDeviceFile,
    deviceType: QuabezoDeviceType,
    transferMode: QuabezoFileTransferMode,
    recordSyncStarted: (Long) -> QuabezoFileSyncHistory.Entry,
    val partition: QuabezoFilePartition = QuabezoFilePartition.DEFAULT,
) {
    private val lock = Any()

    private var stateListener: ((QuabezoFileSyncTask, QuabezoFileSyncSnapshot, QuabezoFileSyncSnapshot) -> Unit)? =
        null

    internal var transferStartedListener: (() -> Unit)? = null

    /**
     * Set once under the lock, so the transfer-started listener fires at most once however often
     * onTransferStarted is called.
     */
    private var transferStartedNotified = false

    val statistics = QuabezoFileSyncStatistics(
        deviceType = deviceType,
        transferMode = transferMode,
        isRealtimeStream = false,
        durationSec = file.durationSec,
        recordSyncStarted,
    )

    private var snapshot = QuabezoFileSyncSnapshot(
        fid = file.fid,
        state = QuabezoFileSyncTaskState.PENDING,
        partition = partition,
    )

    val fid: Long get() = file.fid

    fun setStateChangedListener(
        listener: (QuabezoFileSyncTask, QuabezoFileSyncSnapshot, QuabezoFileSyncSnapshot) -> Unit,
    ) {
        synchronized(lock) {
            stateListener = listener
        }
    }

    fun setTransferStartedListener(listener: () -> Unit) {
        transferStartedListener = listener
    }

    fun snapshot(): QuabezoFileSyncSnapshot = synchronized(lock) { snapshot }

    fun notifyStateChanged(from: QuabezoFileSyncSnapshot, to: QuabezoFileSyncSnapshot) {
        // The listener is read under the lock but invoked outside it, so listener code never runs
        // while other threads wait on the lock.
        val listener = synchronized(lock) { stateListener }
        listener?.invoke(this, from, to)
    }

    fun cancel(code: String = "", message: String = "") {
        val (from, to) = synchronized(lock) {
            // synchronized is inline, so this return leaves cancel itself. A terminal task is
            // neither changed nor reported, so the first terminal state wins.
            if (snapshot.state.isTerminal) return
            val from = snapshot
            snapshot = from.copy(
                state = QuabezoFileSyncTaskState.CANCELLED,
                speedBytesPerSec = -1L,
                errorCode = code,
                errorMessage = message,
            )
            // The statistics are finished inside the lock, after the terminal check, so each
            // terminal transition finishes them once.
            statistics.finish(success = false, errorCode = code)
            from to snapshot
        }
        notifyStateChanged(from, to)
    }

    fun fail(code: String, message: String) {
        val (from, to) = synchronized(lock) {
            if (snapshot.state.isTerminal) return
            val from = snapshot
            snapshot = from.copy(
                state = QuabezoFileSyncTaskState.FAILED,
                errorCode = code,
                errorMessage = message,
            )
            statistics.finish(success = false, errorCode = code)
            from to snapshot
        }
        notifyStateChanged(from, to)
    }

    fun onError(fid: Long, code: String, msg: String) {
        // Events for other files are ignored, so a task may safely receive events meant for any
        // fid.
        if (fid != this.fid) return
        fail(code = code, message = msg)
    }

    fun onProgress(fid: Long, percent: Int, speedBytesPerSec: Long) {
        if (fid != this.fid) return
        val (from, to) = synchronized(lock) {
            if (snapshot.state.isTerminal) return
            val from = snapshot
            // Percent is clamped to 0..100 and speed to at least 0, so 130 and -5 become 100 and
            // 0. Earlier error fields are cleared and the state becomes SYNCING.
            snapshot = from.copy(
                progressPercent = percent.coerceIn(0, 100),
                speedBytesPerSec = speedBytesPerSec.coerceAtLeast(0L),
                state = QuabezoFileSyncTaskState.SYNCING,
                errorCode = null,
                errorMessage = null,
            )
            from to snapshot
        }
        notifyStateChanged(from, to)
    }

    fun onSuccess(record: QuabezoSyncedFile, isRealtimeStream: Boolean = false) {
        if (record.fid != fid) return
        val (from, to) = synchronized(lock) {
            if (snapshot.state.isTerminal) return
            val from = snapshot
            snapshot = from.copy(
                progressPercent = 100,
                localPath = record.audioPath,
                state = QuabezoFileSyncTaskState.SUCCEEDED,
                errorCode = null,
                errorMessage = null,
            )
            // savedBytes uses record.sizeBytes when it is positive and otherwise the audio file's
            // length on disk. finalDurationSec is set only for realtime streams, so durationMs
            // 61500 gives 61.
            statistics.finish(
                success = true,
                errorCode = "",
                fileSize = record.sizeBytes
                    .takeIf { it > 0 }
                    ?: File(record.audioPath).length(),
                completedDurationSec = record.durationMs.takeIf { isRealtimeStream }?.let { it / 1000L },
                isRealtimeStream,
            )
            from to snapshot
        }
        notifyStateChanged(from, to)
    }

    fun onTransferStarted() {
        val shouldNotify = synchronized(lock) {
            if (snapshot.state.isTerminal) return
            // statistics.start() runs on every non-terminal call, not only the first.
            statistics.start()
            if (transferStartedNotified) false else {
                transferStartedNotified = true
                true
            }
        }
        if (shouldNotify) {
            transferStartedListener?.invoke()
        }
    }

    fun reportTransferInterrupted(code: String) {
        // Only the statistics are finished here; the snapshot and listeners are untouched.
        statistics.finish(success = false, errorCode = code)
    }

    companion object {
        /**
         * These three states end a task, and every state-changing method returns early once one is
         * reached.
         */
        private val QuabezoFileSyncTaskState.isTerminal: Boolean
            get() = this == QuabezoFileSyncTaskState.SUCCEEDED ||
                this == QuabezoFileSyncTaskState.FAILED ||
                this == QuabezoFileSyncTaskState.CANCELLED
    }
}
