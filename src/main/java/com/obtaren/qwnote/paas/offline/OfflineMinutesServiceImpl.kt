/*
 * Drives each offline audio file through a resumable pipeline: local file checks and MD5 checksum,
 * upload authorization from the gateway, the upload itself, minutes creation, and, if needed,
 * polling until a minutes id arrives. Every task lives in an in-memory map keyed by a
 * request-derived id, and every change goes through saveTask, which stamps the time, writes the
 * store and notifies listeners. Callbacks never advance a task on their own thread; they post back
 * onto the executor and re-read the latest task first. The next step is chosen from the ids a task
 * already holds, so reloaded or retried tasks resume at their furthest point.
 */
package com.obtaren.qwnote.paas.offline

import com.obtaren.qwnote.framework.diagnostics.clientalarm.QNAlarmCode
import com.obtaren.qwnote.framework.diagnostics.clientalarm.QNAlarmManager
import com.obtaren.qwnote.paas.upload.MinutesUploadCallback
import com.obtaren.qwnote.paas.upload.MinutesUploadFile
import com.obtaren.qwnote.paas.upload.MinutesUploadResult
import com.obtaren.qwnote.paas.upload.MinutesUploadService
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * With the default single-thread executor, every step posted to it runs one at a time. The retry
 * delay grows with each attempt, and queryIntervalMs is the fixed gap between polls while the
 * server reports it is still processing.
 */
class OfflineMinutesServiceImpl(
    private val store: OfflineMinutesTaskStore,
    private val gateway: OfflineMinutesGateway,
    private val uploadService: MinutesUploadService,
    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor(),
    private val maxRetryTimes: Int = DEFAULT_MAX_RETRY_TIMES,
    private val retryDelayMs: Long = DEFAULT_RETRY_DELAY_MS,
    private val queryIntervalMs: Long = DEFAULT_QUERY_INTERVAL_MS
) : OfflineMinutesService {
    /**
     * In-memory mirror of the store, keyed by taskId. Entries are replaced with new copies rather
     * than changed in place, so callbacks always look up the newest copy here instead of trusting
     * the task they captured.
     */
    private val tasks = ConcurrentHashMap<String, OfflineMinutesTask>()
    /**
     * Copy-on-write lists let listeners be added or removed while a notification loop is running
     * without disturbing that loop.
     */
    private val progressListeners = CopyOnWriteArrayList<OfflineMinutesProgressListener>()
    private val stateListeners = CopyOnWriteArrayList<OfflineMinutesStateListener>()

    init {
        // Persisted tasks are loaded before anything else runs, so submit can find an earlier task
        // with the same id and return it.
        store.loadAll().forEach { task -> tasks[task.taskId] = task }
        // Each task that is not terminal is resumed on the executor. advanceTaskById picks its
        // step from the ids it already holds, not from its saved state.
        tasks.values
            .filterNot { it.terminal }
            .forEach { task -> executor.execute { advanceTaskById(task.taskId) } }
    }

    override fun submit(request: OfflineMinutesRequest): OfflineMinutesTask {
        require(request.audioPath.isNotEmpty()) { "audioPath is empty" }
        // A request must carry either a requestId or a deviceId together with a positive fid. For
        // example, deviceId "d1" with fid 0 and an empty requestId is rejected.
        require(request.requestId.isNotEmpty() || (request.deviceId.isNotEmpty() && request.fid > 0)) {
            "requestId or deviceId+fid is required"
        }
        // The task id is derived from the request identity, so resubmitting the same request reuses its task
        val taskId = "offline-" + UUID.nameUUIDFromBytes(
            request.requestId.ifEmpty { "${request.deviceId}:${request.fid}" }.toByteArray()
        )
        // Fast path for a resubmission of the same request: the existing task is returned as it
        // is, even if it has failed or been canceled.
        tasks[taskId]?.let { return it }
        val task = OfflineMinutesTask(
            taskId = taskId,
            request = request,
            state = OfflineMinutesState.PENDING,
        )
        // putIfAbsent settles a race between two concurrent submits of the same request. Only one
        // of them stores and starts a task, and the other returns that task.
        val existing = tasks.putIfAbsent(taskId, task)
        if (existing != null) return existing
        // Saved without going through saveTask. With no previous task, state listeners see
        // PENDING, but progress listeners are not called.
        persistAndNotify(task, null)
        executor.execute { advanceTaskById(taskId) }
        return task
    }

    override fun submitAll(requests: List<OfflineMinutesRequest>): OfflineMinutesBatchResult {
        // Requests are submitted one after another in list order. A request that fails a require
        // check throws out of the whole batch, and requests earlier in the list stay submitted.
        return OfflineMinutesBatchResult(requests.map { request -> submit(request) })
    }

    override fun task(taskId: String): OfflineMinutesTask? = tasks[taskId]

    override fun tasks(): List<OfflineMinutesTask> {
        // Returns a snapshot list with the most recently updated tasks first.
        return tasks.values.sortedByDescending { it.updatedAt }
    }

    /**
     * Returns false for an unknown task or one already terminal. Work already in flight is not
     * interrupted; its later writes are dropped by saveTask, which keeps a CANCELED entry unless
     * the new write is also CANCELED.
     */
    override fun cancel(taskId: String): Boolean {
        val task = tasks[taskId] ?: return false
        if (task.terminal) return false
        saveTask(
            task.copy(
                state = OfflineMinutesState.CANCELED,
                errorCode = "",
                errorMessage = "",
            )
        )
        return true
    }

    override fun retry(taskId: String): Boolean {
        val task = tasks[taskId] ?: return false
        // Only FAILED tasks can be retried. Any other state returns false and nothing is
        // scheduled.
        if (task.state != OfflineMinutesState.FAILED) return false
        saveTask(
            task.copy(
                state = when {
                    task.minutesId.isNotEmpty() -> OfflineMinutesState.COMPLETED
                    task.serverTaskId.isNotEmpty() -> OfflineMinutesState.PROCESSING
                    task.fileId.isNotEmpty() -> OfflineMinutesState.CREATING_MINUTES
                    else -> OfflineMinutesState.PENDING
                },
                retryCount = 0,
                errorCode = "",
                errorMessage = "",
            )
        )
        executor.execute { advanceTaskById(taskId) }
        return true
    }

    override fun addProgressListener(listener: OfflineMinutesProgressListener) {
        progressListeners.addIfAbsent(listener)
    }

    override fun removeProgressListener(listener: OfflineMinutesProgressListener) {
        progressListeners.remove(listener)
    }

    override fun addStateListener(listener: OfflineMinutesStateListener) {
        stateListeners.addIfAbsent(listener)
    }

    override fun removeStateListener(listener: OfflineMinutesStateListener) {
        stateListeners.remove(listener)
    }

    override fun close() {
        // Interrupts running work and drops scheduled retries and polls. Tasks keep their last
        // saved state in the store and, if not terminal, are resumed by init the next time the
        // service is built.
        executor.shutdownNow()
    }

    /**
     * Single entry point for every scheduled step, retry, poll and resume. The checks run from the
     * most advanced id down to none, so a task with both a serverTaskId and a fileId is polled
     * rather than created again.
     */
    private fun advanceTaskById(taskId: String) {
        val task = tasks[taskId] ?: return
        if (task.terminal) return
        when {
            task.minutesId.isNotEmpty() -> completeTask(task)
            task.serverTaskId.isNotEmpty() -> queryMinutes(task)
            task.fileId.isNotEmpty() -> createMinutes(task)
            else -> uploadAndCreateMinutes(task)
        }
    }

    private fun uploadAndCreateMinutes(task: OfflineMinutesTask) {
        val validatingTask = task.copy(state = OfflineMinutesState.VALIDATING_FILE, stage = OfflineMinutesStage.FILE_VALIDATION, errorCode = "", errorMessage = "")
        saveTask(validatingTask)
        val file = File(validatingTask.request.audioPath)
        // File problems fail the task at once instead of going through retryOrFailTask, because a
        // retry would find the same file.
        if (!file.isFile) {
            failTask(validatingTask, ERROR_FILE_MISSING, "audio file missing")
            return
        }
        val fileSize = file.length()
        if (fileSize <= 0L) {
            failTask(validatingTask, ERROR_FILE_EMPTY, "audio file is empty")
            return
        }
        // A non-positive expectedSizeBytes turns the size check off. For example, an expected size
        // of 0 accepts any non-empty file.
        if (validatingTask.request.expectedSizeBytes > 0 && validatingTask.request.expectedSizeBytes != fileSize) {
            failTask(validatingTask, ERROR_FILE_SIZE, "audio file size mismatch")
            return
        }
        // A read error or a missing MD5 algorithm gives null here, which is reported as a checksum
        // failure rather than thrown.
        val checksum = md5(file)
        if (checksum == null) {
            failTask(validatingTask, ERROR_FILE_CHECKSUM, "audio checksum failed")
            return
        }
        // The computed digest is lowercase hex, so an expected checksum given in uppercase still
        // matches through the case-insensitive compare.
        if (validatingTask.request.expectedChecksum.isNotEmpty() && !validatingTask.request.expectedChecksum.equals(checksum, ignoreCase = true)) {
            failTask(validatingTask, ERROR_FILE_CHECKSUM, "audio checksum mismatch")
            return
        }
        val validatedTask = validatingTask.copy(
            checksum = checksum,
            actualSizeBytes = fileSize,
            errorCode = "",
            errorMessage = "",
        )
        saveTask(validatedTask)
        // If cancel ran while the file was being hashed, the save above was dropped. This re-read
        // stops the task before an upload authorization is requested.
        if (tasks[validatedTask.taskId]?.state == OfflineMinutesState.CANCELED) return
        val uploadingTask = validatedTask.copy(
            state = OfflineMinutesState.CREATING_UPLOAD,
            stage = OfflineMinutesStage.UPLOAD_AUTHORIZATION,
            progress = validatedTask.progress.coerceAtLeast(0),
            errorCode = "",
            errorMessage = "",
        )
        saveTask(uploadingTask)
        gateway.createUpload(uploadingTask.request, uploadingTask.taskId, checksum, object : OfflineGatewayCallback<OfflineUploadAuthorization> {
            override fun onSuccess(authorization: OfflineUploadAuthorization) {
                executor.execute {
                    val currentTask = tasks[uploadingTask.taskId] ?: return@execute
                    if (currentTask.terminal) return@execute
                    // An empty fileId is treated as a transient server error and retried. Because
                    // the task still has no fileId, the retry runs the whole file check and
                    // authorization again.
                    if (authorization.fileId.isEmpty()) {
                        retryOrFailTask(currentTask, ERROR_UPLOAD_RESPONSE, "upload authorization fileId is empty")
                        return@execute
                    }
                    val uploadingFileTask = currentTask.copy(
                        state = OfflineMinutesState.UPLOADING_FILE,
                        stage = OfflineMinutesStage.UPLOAD,
                        progress = currentTask.progress,
                        errorCode = "",
                        errorMessage = "",
                    )
                    saveTask(uploadingFileTask)
                    uploadService.uploadOss(
                        MinutesUploadFile(
                            uploadingFileTask.request.audioPath,
                            File(uploadingFileTask.request.audioPath).name,
                        ),
                        authorization.target,
                        object : MinutesUploadCallback {
                            override fun onProgress(progress: Int) {
                                executor.execute {
                                    val latestTask = tasks[uploadingFileTask.taskId] ?: return@execute
                                    if (latestTask.terminal) return@execute
                                    // Reported progress is clamped, so 130 is stored as 100 and -5
                                    // as 0. Listeners are notified only when the clamped value
                                    // differs from the stored one.
                                    saveTask(latestTask.copy(progress = progress.coerceIn(0, 100)))
                                }
                            }

                            override fun onSuccess(result: MinutesUploadResult) {
                                executor.execute {
                                    val latestTask = tasks[uploadingFileTask.taskId] ?: return@execute
                                    if (latestTask.terminal) return@execute
                                    // remoteFileId is only checked for being non-empty. The task
                                    // keeps the authorization's fileId, which minutes creation
                                    // later uses.
                                    if (result.remoteFileId.isEmpty()) {
                                        retryOrFailTask(latestTask, ERROR_UPLOAD_RESPONSE, "uploaded remoteFileId is empty")
                                        return@execute
                                    }
                                    val completingUploadTask = latestTask.copy(
                                        state = OfflineMinutesState.COMPLETING_UPLOAD,
                                        stage = OfflineMinutesStage.UPLOAD,
                                        progress = 100,
                                        fileId = authorization.fileId,
                                        retryCount = 0,
                                        errorCode = "",
                                        errorMessage = "",
                                    )
                                    saveTask(completingUploadTask)
                                    // Same cancel check as before authorization: a cancel during
                                    // this callback leaves the entry CANCELED, and no minutes
                                    // request is sent.
                                    if (tasks[completingUploadTask.taskId]?.state == OfflineMinutesState.CANCELED) {
                                        return@execute
                                    }
                                    val creatingTask = completingUploadTask.copy(
                                        state = OfflineMinutesState.CREATING_MINUTES,
                                        stage = OfflineMinutesStage.MINUTES_CREATION,
                                        progress = completingUploadTask.progress,
                                        errorCode = "",
                                        errorMessage = "",
                                    )
                                    saveTask(creatingTask)
                                    gateway.createMinutes(creatingTask.fileId, creatingTask.request, creatingTask.taskId, minutesCallback(creatingTask))
                                }
                            }

                            override fun onFailure(errorCode: String, message: String) {
                                executor.execute {
                                    val latestTask = tasks[uploadingFileTask.taskId] ?: return@execute
                                    if (latestTask.terminal) return@execute
                                    retryOrFailTask(latestTask, errorCode, message)
                                }
                            }
                        }
                    )
                }
            }

            override fun onFailure(errorCode: String, message: String) {
                executor.execute {
                    val currentTask = tasks[uploadingTask.taskId] ?: return@execute
                    if (currentTask.terminal) return@execute
                    retryOrFailTask(currentTask, errorCode, message)
                }
            }
        })
    }

    private fun createMinutes(task: OfflineMinutesTask) {
        // Called when a resumed or retried task has a fileId but no serverTaskId. It returns early
        // when the task has been canceled.
        if (tasks[task.taskId]?.state == OfflineMinutesState.CANCELED) return
        saveTask(task.copy(state = OfflineMinutesState.CREATING_MINUTES, stage = OfflineMinutesStage.MINUTES_CREATION, progress = task.progress, errorCode = "", errorMessage = ""))
        gateway.createMinutes(task.fileId, task.request, task.taskId, minutesCallback(task))
    }

    private fun queryMinutes(task: OfflineMinutesTask) {
        if (tasks[task.taskId]?.state == OfflineMinutesState.CANCELED) return
        saveTask(task.copy(state = OfflineMinutesState.PROCESSING, stage = OfflineMinutesStage.MINUTES_QUERY, progress = task.progress, errorCode = "", errorMessage = ""))
        // A receipt with a minutes id completes the task. While the server reports processing, the
        // task is polled again every queryIntervalMs. Any other result fails the task at once,
        // without retries.
        gateway.queryMinutes(task.serverTaskId, object : OfflineGatewayCallback<OfflineMinutesQueryResult> {
            override fun onSuccess(result: OfflineMinutesQueryResult) {
                executor.execute {
                    val currentTask = tasks[task.taskId] ?: return@execute
                    if (currentTask.terminal) return@execute
                    if (result.minutesId.isNotEmpty()) {
                        completeTask(
                            currentTask.copy(
                                minutesId = result.minutesId,
                                resultUrl = result.resultUrl,
                                retryCount = 0,
                            )
                        )
                        return@execute
                    }
                    if (result.processing) {
                        // The retry counter is reset on each processing reply, so only transport
                        // failures count toward maxRetryTimes. Polling itself has no limit while
                        // the server keeps reporting processing.
                        saveTask(currentTask.copy(retryCount = 0, errorCode = "", errorMessage = ""))
                        scheduleQuery(currentTask.taskId)
                        return@execute
                    }
                    // Empty server error fields fall back to this class's own code and message, so
                    // a FAILED task always carries some error text.
                    failTask(currentTask, result.errorCode.ifEmpty { ERROR_MINUTES_FAILED }, result.errorMessage.ifEmpty { "minutes generation failed" })
                }
            }

            override fun onFailure(errorCode: String, message: String) {
                executor.execute {
                    val currentTask = tasks[task.taskId] ?: return@execute
                    if (currentTask.terminal) return@execute
                    retryOrFailTask(currentTask, errorCode, message)
                }
            }
        })
    }

    /**
     * The same callback serves the first creation after upload and later calls from createMinutes.
     * It completes at once on a synchronous result, or switches to polling when the server returns
     * an async task id.
     */
    private fun minutesCallback(task: OfflineMinutesTask): OfflineGatewayCallback<OfflineMinutesReceipt> {
        return object : OfflineGatewayCallback<OfflineMinutesReceipt> {
            override fun onSuccess(result: OfflineMinutesReceipt) {
                executor.execute {
                    val currentTask = tasks[task.taskId] ?: return@execute
                    if (currentTask.terminal) return@execute
                    if (result.minutesId.isNotEmpty()) {
                        completeTask(
                            currentTask.copy(
                                serverTaskId = result.serverTaskId,
                                minutesId = result.minutesId,
                                resultUrl = result.resultUrl,
                                retryCount = 0,
                            )
                        )
                        return@execute
                    }
                    if (result.async && result.serverTaskId.isNotEmpty()) {
                        val asyncTask = currentTask.copy(
                            state = OfflineMinutesState.PROCESSING,
                            stage = OfflineMinutesStage.MINUTES_QUERY,
                            serverTaskId = result.serverTaskId,
                            retryCount = 0,
                            errorCode = "",
                            errorMessage = "",
                        )
                        saveTask(asyncTask)
                        scheduleQuery(asyncTask.taskId)
                        return@execute
                    }
                    // A receipt with neither a minutes id nor an async task id is retried. Because
                    // the task still has a fileId but no serverTaskId, the retry sends
                    // createMinutes again.
                    retryOrFailTask(currentTask, ERROR_MINUTES_RESPONSE, "minutes response has no result or async task")
                }
            }

            override fun onFailure(errorCode: String, message: String) {
                executor.execute {
                    val currentTask = tasks[task.taskId] ?: return@execute
                    if (currentTask.terminal) return@execute
                    retryOrFailTask(currentTask, errorCode, message)
                }
            }
        }
    }

    /**
     * The delay grows linearly with the attempt number. With the defaults, retries wait 1000, 2000
     * and 3000 ms; a fourth failure gives nextRetryTimes 4, which exceeds 3 and fails the task
     * with the last error.
     */
    private fun retryOrFailTask(task: OfflineMinutesTask, errorCode: String, errorMessage: String) {
        val nextRetryTimes = task.retryCount + 1
        if (nextRetryTimes > maxRetryTimes) {
            // When the budget is spent, retryCount keeps its last value, so a failed task shows
            // how many retries were used.
            failTask(task.copy(retryCount = task.retryCount), errorCode, errorMessage)
            return
        }
        saveTask(task.copy(retryCount = nextRetryTimes, errorCode = errorCode, errorMessage = errorMessage))
        // The scheduled step goes back through advanceTaskById, so it reads the latest task and is
        // skipped if the task became terminal in the meantime.
        executor.schedule({ advanceTaskById(task.taskId) }, retryDelayMs * nextRetryTimes, TimeUnit.MILLISECONDS)
    }

    private fun scheduleQuery(taskId: String) {
        executor.schedule({ advanceTaskById(taskId) }, queryIntervalMs, TimeUnit.MILLISECONDS)
    }

    private fun completeTask(task: OfflineMinutesTask) {
        // Guards every completion path, including a resumed task that was saved with an empty
        // minutes id, so COMPLETED always carries a minutes id.
        if (task.minutesId.isEmpty()) {
            failTask(task, ERROR_MINUTES_RESPONSE, "minutesId is empty")
            return
        }
        saveTask(
            task.copy(
                state = OfflineMinutesState.COMPLETED,
                stage = OfflineMinutesStage.NONE,
                progress = 100,
                retryCount = 0,
                errorCode = "",
                errorMessage = "",
            )
        )
    }

    private fun failTask(task: OfflineMinutesTask, errorCode: String, errorMessage: String) {
        val currentTask = tasks[task.taskId]
        // The alarm is skipped when the stored task is already terminal, so a late callback does
        // not report a second failure.
        if (currentTask?.terminal == true) return
        // The alarm carries the stage the task had when it failed, so a failure during validation
        // reports FILE_VALIDATION.
        QNAlarmManager.report(
            QNAlarmCode.GENERATE_MINUTES_FAILED,
            mapOf(
                "stage" to task.stage.name,
                "errorCode" to errorCode,
                "source" to "offline_file",
            ),
        )
        // The stage is left as it was, so a FAILED task still shows which step failed.
        saveTask(
            task.copy(
                state = OfflineMinutesState.FAILED,
                errorCode = errorCode,
                errorMessage = errorMessage,
            )
        )
    }

    /**
     * Every change passes through here. A CANCELED entry can only be replaced by another CANCELED
     * write, so callbacks still in flight after cancel cannot bring the task back.
     */
    private fun saveTask(task: OfflineMinutesTask) {
        synchronized(tasks) {
            val currentTask = tasks[task.taskId]
            if (currentTask?.state == OfflineMinutesState.CANCELED && task.state != OfflineMinutesState.CANCELED) {
                return
            }
            // updatedAt is set at save time, which is what tasks() sorts on.
            val nextTask = task.copy(updatedAt = System.currentTimeMillis())
            tasks[nextTask.taskId] = nextTask
            persistAndNotify(nextTask, currentTask)
        }
    }

    private fun persistAndNotify(task: OfflineMinutesTask, previousTask: OfflineMinutesTask?) {
        // The task is written to the store before any listener is called, so a listener that reads
        // the store sees the new state.
        store.save(task)
        // State listeners fire on a new task (previous null) or on a real state change. Saves that
        // only update progress or error fields do not call them.
        if (previousTask?.state != task.state) {
            stateListeners.forEach { listener -> listener.onStateEntered(task, task.state) }
        }
        // Progress listeners need a previous task, so a newly submitted task never reports
        // progress on its first save.
        if (previousTask != null && previousTask.progress != task.progress) {
            progressListeners.forEach { listener -> listener.onProgressChanged(task, task.progress) }
        }
    }

    private fun md5(file: File): String? {
        return try {
            val digest = MessageDigest.getInstance("MD5")
            // The file is read in BUFFER_SIZE chunks, so memory stays flat for large audio. A read
            // of zero bytes is skipped, and -1 ends the loop.
            FileInputStream(file).use { inputStream ->
                val buffer = ByteArray(BUFFER_SIZE)
                while (true) {
                    val length = inputStream.read(buffer)
                    if (length < 0) break
                    if (length > 0) digest.update(buffer, 0, length)
                }
            }
            // Each byte is printed as two lowercase hex digits, with negative bytes taken as
            // unsigned, so a 16-byte digest gives a 32-character string.
            digest.digest().joinToString(separator = "") { "%02x".format(it) }
        } catch (_: IOException) {
            null
        } catch (_: NoSuchAlgorithmException) {
            null
        }
    }

    private companion object {
        const val DEFAULT_MAX_RETRY_TIMES = 3
        const val DEFAULT_RETRY_DELAY_MS = 1000L
        const val DEFAULT_QUERY_INTERVAL_MS = 2000L
        /**
         * 64 KiB, that is 65536 bytes per read in md5.
         */
        const val BUFFER_SIZE = 64 * 1024
        /**
         * These codes are stored in the task's errorCode and sent with the failure alarm. Codes
         * from the gateway or the upload service are passed through as they are.
         */
        const val ERROR_MINUTES_FAILED = "offline_minutes_failed"
        const val ERROR_FILE_MISSING = "offline_file_missing"
        const val ERROR_FILE_EMPTY = "offline_file_empty"
        const val ERROR_FILE_SIZE = "offline_file_size_mismatch"
        const val ERROR_FILE_CHECKSUM = "offline_file_checksum"
        const val ERROR_UPLOAD_RESPONSE = "offline_upload_response"
        const val ERROR_MINUTES_RESPONSE = "offline_minutes_response"
    }
}
