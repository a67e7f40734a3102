/*
 * Tracks device-side minutes-generation tasks per file and each file's transcription submission
 * status, and reports every change to listeners. One lock guards all maps, and callbacks run only
 * after it is released. A task enters through start or restore, moves through update, and closes
 * through finish, which hardware failure statuses can also trigger. Once a task closes it is
 * removed, and only the failed flag and the last submission status remain.
 */
package com.obtaren.qwnote.quabezo.file

import com.obtaren.qwnote.quabezo.QuabezoFileIdentity
import com.obtaren.qwnote.quabezo.QuabezoFileSubmissionListener
import com.obtaren.qwnote.quabezo.QuabezoFileTranscriptionSubmitStatus
import com.obtaren.qwnote.quabezo.QuabezoGenerateMinutesTaskSnapshot
import com.obtaren.qwnote.quabezo.QuabezoGenerateMinutesTaskState
import com.obtaren.qwnote.quabezo.QuabezoGenerateMinutesTaskStateListener
import com.obtaren.qwnote.framework.diagnostics.clientalarm.QNAlarmCode
import com.obtaren.qwnote.framework.diagnostics.clientalarm.QNAlarmManager
import com.obtaren.qwnote.paas.detail.rpc.model.HardwareFileInfoModel

import java.util.concurrent.CopyOnWriteArraySet

/**
 * 设备生成会议纪要任务和文件提交状态的观察容器。
 */
internal class GenerateMinutesObservableState(
    private val onFileChanged: (QuabezoFileIdentity) -> Unit = {},
) {
    private val lock = Any()
    // Insertion order is kept, so tasks() lists files in the order they were first added;
    // replacing the snapshot of an existing key keeps its place.
    private val taskSnapshots = linkedMapOf<QuabezoFileIdentity, QuabezoGenerateMinutesTaskSnapshot>()
    // Holds files whose last finish was FAILED. The flag outlives the snapshot and is cleared by
    // start, restore or a non-failed finish.
    private val failedFiles = hashSetOf<QuabezoFileIdentity>()
    private val submissionStatuses =
        hashMapOf<QuabezoFileIdentity, QuabezoFileTranscriptionSubmitStatus>()
    // Copy-on-write sets let listeners be added or removed while a notification loop iterates.
    // Adding the same listener twice has no effect.
    private val submissionListeners = CopyOnWriteArraySet<QuabezoFileSubmissionListener>()
    private val taskStateListeners = CopyOnWriteArraySet<QuabezoGenerateMinutesTaskStateListener>()

    // region 任务读取

    fun tasks(): List<QuabezoGenerateMinutesTaskSnapshot> = synchronized(lock) {
        taskSnapshots.values.toList()
    }

    fun isGenerating(file: QuabezoFileIdentity): Boolean = synchronized(lock) {
        file in taskSnapshots
    }

    fun isGenerationFailed(file: QuabezoFileIdentity): Boolean = synchronized(lock) {
        file in failedFiles
    }

    fun submissionStatus(file: QuabezoFileIdentity): QuabezoFileTranscriptionSubmitStatus? =
        synchronized(lock) {
            submissionStatuses[file]
        }

    // endregion

    // region 订阅管理

    fun addListener(listener: QuabezoGenerateMinutesTaskStateListener) {
        taskStateListeners += listener
    }

    fun removeListener(listener: QuabezoGenerateMinutesTaskStateListener) {
        taskStateListeners -= listener
    }

    fun addSubmissionListener(listener: QuabezoFileSubmissionListener) {
        submissionListeners += listener
    }

    fun removeSubmissionListener(listener: QuabezoFileSubmissionListener) {
        submissionListeners -= listener
    }

    // endregion

    // region 任务更新

    fun onHardwareFileInfoReceived(
        file: QuabezoFileIdentity,
        hardwareFileInfo: HardwareFileInfoModel,
    ) {
        // Only the two listed status codes count as a hardware failure; a null or any other status
        // returns at once.
        val hardwareGenerateFailedCode = hardwareFileInfo.fileStatus
            ?.takeIf { code -> code == "noCommerceAbility" || code == "noStorage" }
            ?: return
        // The state may change before finish runs, so finish checks again and ignores files that
        // are already terminal or gone.
        val generating = synchronized(lock) {
            val state = taskSnapshots[file]?.state
            state == QuabezoGenerateMinutesTaskState.SUBMITTING ||
                    state == QuabezoGenerateMinutesTaskState.GENERATING
        }
        if (!generating) {
            return
        }
        finish(
            file = file,
            state = QuabezoGenerateMinutesTaskState.FAILED,
            errorCode = hardwareGenerateFailedCode,
            errorMessage = hardwareFileInfo.uploadFailMsg.orEmpty(),
        )
    }

    // Returns false and changes nothing when the file is already tracked. Otherwise the file
    // starts in PREPARING with its failed flag cleared.
    fun start(file: QuabezoFileIdentity): Boolean {
        val started = synchronized(lock) {
            if (file in taskSnapshots) {
                false
            } else {
                failedFiles.remove(file)
                taskSnapshots[file] = QuabezoGenerateMinutesTaskSnapshot(
                    file,
                    QuabezoGenerateMinutesTaskState.PREPARING,
                )
                true
            }
        }
        if (started) {
            updateSubmissionStatus(file, QuabezoFileTranscriptionSubmitStatus.SUBMITTING)
            notifyFileChanged(file)
        }
        return started
    }

    fun submitted(file: QuabezoFileIdentity) {
        // A file that is not tracked, for example one already finished, keeps its last submission
        // status.
        if (isGenerating(file)) {
            updateSubmissionStatus(file, QuabezoFileTranscriptionSubmitStatus.SUBMITTED)
        }
    }

    fun update(
        file: QuabezoFileIdentity,
        state: QuabezoGenerateMinutesTaskState,
    ) {
        val changed = synchronized(lock) {
            val snapshot = taskSnapshots[file]
            // Untracked files and same-state updates are ignored, so no notification fires for
            // them.
            if (snapshot == null || snapshot.state == state) {
                false
            } else {
                taskSnapshots[file] = snapshot.copy(state = state)
                true
            }
        }
        if (changed) {
            notifyFileChanged(file)
        }
    }

    // Unlike update, this also creates a snapshot for an untracked file, drops any earlier error
    // fields, and treats the submission as already done.
    fun restore(file: QuabezoFileIdentity, state: QuabezoGenerateMinutesTaskState) {
        val changed = synchronized(lock) {
            if (taskSnapshots[file]?.state == state) {
                false
            } else {
                failedFiles.remove(file)
                taskSnapshots[file] = QuabezoGenerateMinutesTaskSnapshot(
                    file,
                    state,
                )
                true
            }
        }
        if (changed) {
            updateSubmissionStatus(file, QuabezoFileTranscriptionSubmitStatus.SUBMITTED)
            notifyFileChanged(file)
        }
    }

    fun finish(
        file: QuabezoFileIdentity,
        state: QuabezoGenerateMinutesTaskState,
        errorCode: String = "",
        errorMessage: String = "",
    ) {
        val previousState = synchronized(lock) {
            // The return inside synchronized exits finish itself, so an untracked file, or one
            // already FAILED or SUCCEEDED, produces no alarm and no notification.
            val snapshot = taskSnapshots[file] ?: return
            if (
                snapshot.state == QuabezoGenerateMinutesTaskState.FAILED ||
                snapshot.state == QuabezoGenerateMinutesTaskState.SUCCEEDED
            ) {
                return
            }
            if (state == QuabezoGenerateMinutesTaskState.FAILED) {
                failedFiles += file
            } else {
                failedFiles -= file
            }
            taskSnapshots[file] = snapshot.copy(
                state = state,
                errorCode = errorCode,
                errorMessage = errorMessage,
            )
            snapshot.state
        }
        if (state == QuabezoGenerateMinutesTaskState.FAILED) {
            QNAlarmManager.report(
                QNAlarmCode.GENERATE_MINUTES_FAILED,
                mapOf(
                    "stage" to previousState.name,
                    "errorCode" to errorCode,
                    "source" to "device",
                ),
            )
        }
        // Listeners first see the snapshot in its terminal state with its error code. Only the
        // second notification, after removal, shows the list without it.
        notifyFileChanged(file)
        synchronized(lock) {
            taskSnapshots.remove(file)
        }
        // A failure before GENERATING whose submission was never confirmed is marked
        // SUBMIT_FAILED. For example, PREPARING with status SUBMITTING becomes SUBMIT_FAILED,
        // while a failure during GENERATING leaves the status unchanged.
        if (
            state == QuabezoGenerateMinutesTaskState.FAILED &&
            previousState != QuabezoGenerateMinutesTaskState.GENERATING &&
            submissionStatus(file) != QuabezoFileTranscriptionSubmitStatus.SUBMITTED
        ) {
            updateSubmissionStatus(file, QuabezoFileTranscriptionSubmitStatus.SUBMIT_FAILED)
        }
        notifyFileChanged(file)
    }

    // endregion

    // region 通知

    private fun updateSubmissionStatus(
        file: QuabezoFileIdentity,
        status: QuabezoFileTranscriptionSubmitStatus,
    ) {
        // HashMap.put returns the previous value, so listeners hear only real changes. Entries are
        // never removed, so the status stays readable after the task is gone.
        val previousStatus = synchronized(lock) {
            submissionStatuses.put(file, status)
        }
        if (previousStatus != status) {
            submissionListeners.forEach { listener ->
                listener.onSubmissionStateChanged(file, status)
            }
        }
    }

    private fun notifyFileChanged(file: QuabezoFileIdentity) {
        onFileChanged(file)
        // One copy of the task list is taken per notification and shared by all task listeners.
        val tasks = tasks()
        taskStateListeners.forEach { listener ->
            listener.onGenerateMinutesTasksChanged(tasks)
        }
    }

    // endregion
}
