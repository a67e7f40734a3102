/*
 * Tracks upload tasks per file and tells observers when a file's upload state changes. taskQueued
 * adds a PENDING snapshot and announces Uploading. uploadStarted and uploadProgress only update a
 * snapshot that already exists. taskFinished records success or failure, notifies observers, then
 * drops the snapshot. The snapshot map is guarded by a private lock, while the failed-file set and
 * observers use concurrent collections that are read without it.
 */
package com.obtaren.qwnote.quabezo.file

import com.obtaren.qwnote.quabezo.QuabezoFileIdentity
import com.obtaren.qwnote.quabezo.QuabezoFileUploadTaskSnapshot
import com.obtaren.qwnote.quabezo.QuabezoFileUploadTaskState
import com.obtaren.qwnote.quabezo.FileUploadObserver
import com.obtaren.qwnote.quabezo.FileUploadState
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

internal class FileUploadObservableState {
    private val lock = Any()
    /**
     * Insertion order is kept, so tasks() lists files in the order they were queued. This map is
     * not thread-safe itself, so every access goes through lock.
     */
    private val taskSnapshots = LinkedHashMap<QuabezoFileIdentity, QuabezoFileUploadTaskSnapshot>()
    /**
     * Entries outlive snapshots: a file stays here after taskFinished removes its snapshot, until
     * it is queued again or finishes with a non-failure state.
     */
    private val failedFiles = ConcurrentHashMap.newKeySet<QuabezoFileIdentity>()
    private val observers = CopyOnWriteArraySet<FileUploadObserver>()

    fun taskQueued(file: QuabezoFileIdentity) {
        // Queueing a file that is already tracked is ignored and sends no notification.
        val inserted = synchronized(lock) {
            if (taskSnapshots.containsKey(file)) {
                false
            } else {
                taskSnapshots[file] = QuabezoFileUploadTaskSnapshot(
                    file = file,
                    state = QuabezoFileUploadTaskState.PENDING,
                )
                true
            }
        }
        if (inserted) {
            // Re-queueing a file clears its earlier failure mark.
            failedFiles.remove(file)
            // Notification runs after the synchronized block, so observer callbacks never execute
            // while lock is held.
            observers.forEach { observer ->
                observer.onFileUploadStateChange(file, FileUploadState.Uploading)
            }
        }
    }

    fun uploadStarted(file: QuabezoFileIdentity) {
        // Files without a snapshot, for example after clearPendingTasks, are silently skipped.
        updateSnapshot(file) { snapshot ->
            snapshot.copy(state = QuabezoFileUploadTaskState.UPLOADING)
        }
    }

    fun uploadProgress(file: QuabezoFileIdentity, progress: Int) {
        updateSnapshot(file) { snapshot ->
            snapshot.copy(
                state = QuabezoFileUploadTaskState.UPLOADING,
                progressPercent = progress.coerceIn(0, 100),
            )
        }
    }

    fun taskFinished(file: QuabezoFileIdentity, state: FileUploadState, errorCode: String = "", errorMessage: String = "") {
        val snapshotExists = synchronized(lock) {
            taskSnapshots.containsKey(file)
        }
        // 清理后的文件无需再提供失败状态或任务快照。
        if (!snapshotExists) return

        // Every state other than UploadFailed is recorded as SUCCEEDED.
        val taskState = when (state) {
            FileUploadState.UploadFailed -> {
                failedFiles.add(file)
                QuabezoFileUploadTaskState.FAILED
            }
            else -> {
                failedFiles.remove(file)
                QuabezoFileUploadTaskState.SUCCEEDED
            }
        }
        updateSnapshot(file) { snapshot ->
            snapshot.copy(
                state = taskState,
                progressPercent = if (taskState == QuabezoFileUploadTaskState.SUCCEEDED) 100 else snapshot.progressPercent,
                errorCode = errorCode,
                errorMessage = errorMessage,
            )
        }
        // Observers receive the caller's FileUploadState, not the internal task state.
        observers.forEach { observer -> observer.onFileUploadStateChange(file, state) }
        synchronized(lock) {
            // A finished task is removed, so a later taskQueued for the same file creates a fresh
            // PENDING snapshot.
            taskSnapshots.remove(file)
        }
    }

    fun isUploadFailed(file: QuabezoFileIdentity): Boolean = failedFiles.contains(file)

    fun activeState(file: QuabezoFileIdentity): FileUploadState? {
        return synchronized(lock) {
            // PENDING or UPLOADING tasks map to Uploading. Unknown or terminal files give null.
            taskSnapshots[file]?.takeIf { !it.state.isTerminal() }?.let { FileUploadState.Uploading }
        }
    }

    fun tasks(): List<QuabezoFileUploadTaskSnapshot> {
        return synchronized(lock) {
            // A copy is returned so callers can iterate without holding the lock.
            taskSnapshots.values.toList()
        }
    }

    /** 清空本地记录的“上传排队中”任务。 */
    fun clearPendingTasks() {
        synchronized(lock) {
            // Only PENDING tasks are removed, UPLOADING ones stay, and no observer is notified. A
            // later taskFinished for a cleared file returns early.
            val pendingFiles = taskSnapshots.values
                .filter { it.state == QuabezoFileUploadTaskState.PENDING }
                .map { it.file }
            pendingFiles.forEach(taskSnapshots::remove)
        }
    }

    private fun updateSnapshot(
        file: QuabezoFileIdentity,
        transform: (QuabezoFileUploadTaskSnapshot) -> QuabezoFileUploadTaskSnapshot,
    ) {
        synchronized(lock) {
            val current = taskSnapshots[file] ?: return
            taskSnapshots[file] = transform(current)
        }
    }

    fun addObserver(observer: FileUploadObserver) {
        // Because this is a set, adding the same observer twice still yields one callback per
        // change.
        observers.add(observer)
    }

    fun removeObserver(observer: FileUploadObserver) {
        observers.remove(observer)
    }
}
