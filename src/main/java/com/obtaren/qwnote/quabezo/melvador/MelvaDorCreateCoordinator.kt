/*
 * Stores each audio memo creation request as a task keyed by account scope and absolute audio
 * path, then runs stored tasks one at a time through the task processor and reports the outcome to
 * the caller's callback. A request flows from startCreate into the task store, then through
 * scheduleTask, either straight to enqueueTask or by way of a delayed timer into resumeTask. From
 * there it reaches processNext, which hands the task to the processor, whose result is posted back
 * through the scheduler to handleSuccess or handleFailure. The queue, the dedupe sets, the
 * callbacks and activeTaskId are shared across threads and only touched under lock. activeTaskId
 * allows a single running task, and releaseTask must be called on every exit path so the next
 * queued id can start. Recovery runs at construction and again on network recovery, so incomplete
 * tasks held by the store are picked up again.
 */
package com.obtaren.qwnote.quabezo.melvador

import com.obtaren.qwnote.quabezo.utils.QuabezoDigest
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import java.io.File
import java.util.ArrayDeque
import java.util.Locale

/**
 * clock gives wall time, used for stored attempt times; elapsedRealtime is used only to measure
 * processing duration for statistics. retryDelayMs receives the attempt count. onTaskCompleted
 * fires only after a success has been saved.
 */
internal class MelvaDorCreateCoordinator(
    private val taskStore: MelvaDorUploadTaskStore,
    private val taskProcessor: MelvaDorCreateTaskProcessor,
    private val scheduler: MelvaDorTaskScheduler = DefaultMelvaDorTaskScheduler,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val elapsedRealtime: () -> Long = { android.os.SystemClock.elapsedRealtime() },
    private val retryDelayMs: (Int) -> Long = ::defaultRetryDelayMs,
    private val isRetryableFailure: (String) -> Boolean = ::defaultIsRetryableFailure,
    private val statisticsReporter: MelvaDorStatisticsReporter = MelvaDorStatistics,
    private val onTaskCompleted: () -> Unit = {},
) {

    private val lock = Any()
    // FIFO of task ids waiting for processNext; queuedIds mirrors it so an id is never queued
    // twice.
    private val pendingQueue = ArrayDeque<String>()
    private val queuedIds = HashSet<String>()
    // Ids with a delayed timer outstanding, so each id has at most one pending timer.
    private val scheduledIds = HashSet<String>()
    // Tasks queued on network recovery; they run without waiting for their next attempt time.
    private val retryIds = HashSet<String>()
    // Holds only callbacks of callers whose request inserted a new task; removal through
    // takeCallback makes delivery happen at most once.
    private val callbacks = HashMap<String, MelvaDorCreateCallback>()
    // Id of the single task being processed; null means the coordinator is idle.
    private var activeTaskId: String? = null

    // Volatile because startCreate, scheduleTask and dispatchRecovery read it without taking the
    // lock.
    @Volatile
    private var closed = false

    init {
        // Incomplete tasks already held by the store get scheduled as soon as the coordinator is
        // built.
        recoverPending()
    }

    fun createOffline(request: OfflineMelvaDorCreateRequest, callback: MelvaDorCreateCallback) {
        // Offline requests use requestType 0 and carry no text content; processNext maps 0 to the
        // "offline" statistics label.
        startCreate(
            requestType = MelvaDorCreateTask.REQUEST_TYPE_OFFLINE,
            content = "",
            contentType = request.contentType,
            audioPath = request.audioPath,
            durationMs = request.durationMs,
            createdAtMs = request.createdAtMs,
            callback = callback,
        )
    }

    fun createRealtime(request: RealtimeMelvaDorCreateRequest, callback: MelvaDorCreateCallback) {
        // Realtime requests use requestType 1 and pass their content through.
        startCreate(
            requestType = MelvaDorCreateTask.REQUEST_TYPE_REALTIME,
            content = request.content,
            contentType = request.contentType,
            audioPath = request.audioPath,
            durationMs = request.durationMs,
            createdAtMs = request.createdAtMs,
            callback = callback,
        )
    }

    fun recoverPending() {
        // Regular recovery respects each task's stored next attempt time.
        dispatchRecovery(networkReady = false)
    }

    fun recoverPendingOnNetworkReady() {
        // Network-ready recovery queues every incomplete task at once and marks it as a retry, so
        // processNext skips the wait.
        dispatchRecovery(networkReady = true)
    }

    // A running task is not cancelled and activeTaskId is left set. Its handlers still run, but
    // with callbacks cleared no caller hears of the result. Timers that fire later stop in
    // enqueueTask because closed is set.
    fun close() {
        synchronized(lock) {
            closed = true
            pendingQueue.clear()
            queuedIds.clear()
            scheduledIds.clear()
            retryIds.clear()
            callbacks.clear()
        }
    }

    private fun startCreate(requestType: Int, content: String, contentType: String, audioPath: String, durationMs: Long, createdAtMs: Long, callback: MelvaDorCreateCallback) {
        if (closed) {
            callback.onFailure(ERROR_SERVICE_CLOSED, MESSAGE_SERVICE_CLOSED)
            return
        }
        if (audioPath.isBlank()) {
            callback.onFailure(ERROR_INVALID_AUDIO, MESSAGE_INVALID_AUDIO)
            return
        }
        val scope = taskStore.currentScope() ?: run {
            callback.onFailure(ERROR_ACCOUNT_UNAVAILABLE, MESSAGE_ACCOUNT_UNAVAILABLE)
            return
        }
        // A relative path resolves against the working directory, so relative and absolute forms
        // of the same file give one task id.
        val normalizedPath = File(audioPath).absolutePath
        // The task id is stable per account and audio file, so repeated requests map to the same task.
        val taskId = QuabezoDigest.md5Utf8("$scope|$normalizedPath")
        val task = MelvaDorCreateTask(
            scope = scope,
            taskId = taskId,
            requestType = requestType,
            content = content,
            contentType = contentType,
            audioPath = normalizedPath,
            durationMs = durationMs,
            createdAtMs = createdAtMs,
            updatedAtMs = clock(),
        )
        // Null means the store failed. Otherwise inserted tells whether this call created the task
        // or an existing task with the same id came back.
        val result = taskStore.putIfAbsent(task) ?: run {
            callback.onFailure(ERROR_TASK_STORE, MESSAGE_TASK_STORE)
            return
        }
        val storedTask = result.task
        QuabezoTraceUtils.i(TAG, "[create] taskId=${storedTask.taskId} inserted=${result.inserted} completed=${storedTask.completed} terminal=${storedTask.terminalFailure} mediaUploaded=${storedTask.mediaId.isNotBlank()}")
        // A finished task is answered from storage without being processed again; a completed task
        // with no item is reported as invalid.
        if (storedTask.completed) {
            storedTask.toCompletedItem()?.let(callback::onSuccess)
                ?: callback.onFailure(ERROR_COMPLETED_TASK_INVALID, MESSAGE_COMPLETED_TASK_INVALID)
            return
        }
        if (storedTask.terminalFailure) {
            callback.onFailure(
                storedTask.lastErrorCode.ifBlank { ERROR_CREATE_TERMINAL },
                storedTask.lastErrorMessage.ifBlank { MESSAGE_CREATE_TERMINAL }
            )
            return
        }
        if (result.inserted) {
            synchronized(lock) {
                // The callback is registered before scheduling because processNext may pick up the
                // task on another thread right away.
                callbacks[storedTask.taskId] = callback
            }
            scheduleTask(storedTask)
            return
        }
        // An existing pending task is only rescheduled, which the queue and timer dedupe absorb.
        // This caller is told it is pending, and any outcome goes to the caller that inserted the
        // task.
        scheduleTask(storedTask)
        callback.onFailure(ERROR_CREATE_PENDING, MESSAGE_CREATE_PENDING)
    }

    private fun processNext() {
        val taskId: String
        val wasRetry: Boolean
        synchronized(lock) {
            // Only one task runs at a time; releaseTask dispatches again when the active one ends.
            if (closed || activeTaskId != null) {
                return
            }
            taskId = pendingQueue.pollFirst() ?: return
            queuedIds.remove(taskId)
            // The retry mark is consumed here, so it applies to one attempt only.
            wasRetry = retryIds.remove(taskId)
            activeTaskId = taskId
        }
        // The queue holds only ids, so the task is re-read; it must still belong to the current
        // account.
        val scope = taskStore.currentScope()
        val task = if (scope != null) {
            taskStore.find(scope, taskId)
        } else {
            null
        }
        // A task that is missing, already finished or from another account is dropped and reported
        // as an account change.
        if (task == null || task.completed || task.terminalFailure || task.scope != scope) {
            val callback = takeCallback(taskId)
            releaseTask(taskId)
            callback?.onFailure(ERROR_ACCOUNT_CHANGED, MESSAGE_ACCOUNT_CHANGED)
            return
        }
        val now = clock()
        // A task that is not yet due goes back through scheduleTask. For example, nextAttemptAtMs
        // = now + 20000 gives a 20000 ms timer.
        if (!wasRetry && task.nextAttemptAtMs > now) {
            releaseTask(taskId)
            scheduleTask(task)
            return
        }
        // The attempt count is raised and saved before processing, so it counts even if the
        // processor never reports back.
        val runningTask = task.copy(
            attemptCount = task.attemptCount + 1,
            nextAttemptAtMs = 0,
            updatedAtMs = now,
        )
        if (!taskStore.save(runningTask)) {
            // The stored count was not updated, but the delay uses the new count; a first attempt
            // gives 30000 ms with the default delay.
            val delayMs = retryDelayMs(runningTask.attemptCount.coerceAtLeast(1)).coerceAtLeast(0L)
            val callback = takeCallback(taskId)
            QuabezoTraceUtils.i(TAG, "[storeFailure] taskId=$taskId delayMs=$delayMs")
            releaseTask(taskId)
            callback?.onFailure(ERROR_TASK_STORE, MESSAGE_TASK_STORE)
            scheduleDelayed(delayMs, taskId)
            return
        }
        QuabezoTraceUtils.i(TAG, "[process] taskId=$taskId attempt=${runningTask.attemptCount} resumeMedia=${runningTask.mediaId.isNotBlank()}")
        // Elapsed realtime is not affected by wall clock changes, so the measured duration stays
        // valid.
        val startedRealtime = elapsedRealtime()
        val audioType = if (runningTask.requestType == MelvaDorCreateTask.REQUEST_TYPE_OFFLINE) {
            AUDIO_MEMO_TYPE_OFFLINE
        } else {
            AUDIO_MEMO_TYPE_REALTIME
        }
        taskProcessor.process(
            runningTask,
            onMediaUploaded = { mediaId -> persistMediaId(runningTask, mediaId) },
            callback = object : MelvaDorCreateCallback {
                override fun onSuccess(melvaDor: MelvaDorItem) {
                    statisticsReporter.reportGeneration(
                        audioType,
                        true,
                        "",
                        elapsedRealtime() - startedRealtime,
                    )
                    // The result is handled on the scheduler rather than on whatever thread the
                    // processor calls back on.
                    scheduler.execute { handleSuccess(runningTask.scope, taskId, melvaDor) }
                }

                override fun onFailure(code: String, message: String) {
                    statisticsReporter.reportGeneration(
                        audioType,
                        false,
                        code,
                        elapsedRealtime() - startedRealtime,
                    )
                    scheduler.execute { handleFailure(runningTask.scope, taskId, code, message) }
                }
            },
        )
    }

    // Returns false for a blank id, a missing task or a failed save.
    private fun persistMediaId(task: MelvaDorCreateTask, mediaId: String): Boolean {
        if (mediaId.isBlank()) {
            return false
        }
        // Re-reads the stored task so only mediaId and the error fields change on the latest copy.
        val current = taskStore.find(task.scope, task.taskId) ?: return false
        return taskStore.save(
            current.copy(
                mediaId = mediaId,
                lastErrorCode = "",
                lastErrorMessage = "",
                updatedAtMs = clock(),
            )
        )
    }

    private fun handleSuccess(scope: String, taskId: String, item: MelvaDorItem) {
        val currentTask = taskStore.find(scope, taskId)
        // Success counts only if the task still exists and the completed state was saved. If not,
        // the caller gets a store failure and the task stays incomplete for later recovery.
        val completed = currentTask != null && taskStore.save(
            currentTask.copy(
                completed = true,
                terminalFailure = false,
                melvaDorId = item.melvaDorId,
                nextAttemptAtMs = 0,
                lastErrorCode = "",
                lastErrorMessage = "",
                updatedAtMs = clock(),
            )
        )
        QuabezoTraceUtils.i(TAG, "[complete] taskId=$taskId saved=$completed melvaDorId=${item.melvaDorId}")
        val callback = takeCallback(taskId)
        // Released before the callback, so the next task can start while the caller runs.
        releaseTask(taskId)
        if (completed) {
            callback?.onSuccess(item)
            onTaskCompleted()
        } else {
            callback?.onFailure(ERROR_TASK_STORE, MESSAGE_TASK_STORE)
        }
    }

    private fun handleFailure(scope: String, taskId: String, code: String, message: String) {
        val currentTask = taskStore.find(scope, taskId)
        // The callback is taken in every branch, so the caller hears about the first failure even
        // when the task keeps retrying; later outcomes reach no caller.
        val callback = takeCallback(taskId)
        when {
            currentTask == null -> Unit
            isRetryableFailure(code) -> {
                // attemptCount was already raised in processNext, so a third attempt waits 30000 ×
                // 4 = 120000 ms with the default delay.
                val delayMs = retryDelayMs(currentTask.attemptCount.coerceAtLeast(1)).coerceAtLeast(0L)
                val failedTask = currentTask.copy(
                    nextAttemptAtMs = clock() + delayMs,
                    lastErrorCode = code,
                    lastErrorMessage = message,
                    updatedAtMs = clock(),
                )
                val saved = taskStore.save(failedTask)
                QuabezoTraceUtils.i(TAG, "[retry] taskId=$taskId saved=$saved attempt=${currentTask.attemptCount} delayMs=$delayMs code=$code")
                releaseTask(taskId)
                callback?.onFailure(code, message)
                if (saved) {
                    // When the save succeeded, scheduleTask derives the wait from the saved
                    // nextAttemptAtMs. Otherwise the stored time is stale, so the same delay is
                    // set directly.
                    scheduleTask(failedTask)
                } else {
                    scheduleDelayed(delayMs, taskId)
                }
                return
            }

            else -> {
                // A terminal task is never scheduled again, and later requests for the same file
                // get its stored error. The save result is only logged.
                val terminalTask = currentTask.copy(
                    terminalFailure = true,
                    nextAttemptAtMs = 0,
                    lastErrorCode = code,
                    lastErrorMessage = message,
                    updatedAtMs = clock(),
                )
                QuabezoTraceUtils.i(TAG, "[terminal] taskId=$taskId saved=${taskStore.save(terminalTask)} code=$code")
            }
        }
        releaseTask(taskId)
        callback?.onFailure(code, message)
    }

    private fun recoverPendingTasks(networkReady: Boolean) {
        val tasks = taskStore.listIncomplete()
        QuabezoTraceUtils.i(TAG, "[recoverPending] trigger=${if (networkReady) "networkReady" else "regular"} count=${tasks.size}")
        tasks.forEach { task ->
            if (networkReady) {
                // Tasks that turn out completed or terminal are dropped later in processNext.
                enqueueTask(task.taskId, immediate = true)
            } else {
                scheduleTask(task)
            }
        }
    }

    private fun dispatchRecovery(networkReady: Boolean) {
        if (closed) {
            return
        }
        // The store read is handed to the scheduler instead of running inline.
        scheduler.execute { recoverPendingTasks(networkReady) }
    }

    private fun scheduleTask(task: MelvaDorCreateTask) {
        if (closed || task.completed || task.terminalFailure) {
            return
        }
        // Due or past tasks, including nextAttemptAtMs = 0, give 0 and are queued at once; a
        // future time becomes a timer for the remaining gap.
        val delayMs = (task.nextAttemptAtMs - clock()).coerceAtLeast(0L)
        if (delayMs == 0L) {
            enqueueTask(task.taskId, immediate = false)
        } else {
            scheduleDelayed(delayMs, task.taskId)
        }
    }

    private fun resumeTask(taskId: String) {
        synchronized(lock) {
            // The timer has fired, so clearing the id lets a new timer be set for it later.
            scheduledIds.remove(taskId)
        }
        enqueueTask(taskId, immediate = false)
    }

    private fun scheduleDelayed(delayMs: Long, taskId: String) {
        val shouldSchedule = synchronized(lock) {
            // A second request for an id whose timer is still pending is dropped, even if it asks
            // for a shorter delay.
            !closed && scheduledIds.add(taskId)
        }
        if (!shouldSchedule) {
            return
        }
        scheduler.schedule(delayMs) {
            resumeTask(taskId)
        }
    }

    private fun enqueueTask(taskId: String, immediate: Boolean) {
        val shouldDispatch = synchronized(lock) {
            // The running task is not queued again; its own handler reschedules it if needed.
            if (closed || activeTaskId == taskId) {
                return@synchronized false
            }
            if (immediate) {
                // The retry mark is set even when the id is already queued, so the queued entry
                // will skip its wait.
                retryIds.add(taskId)
            }
            if (queuedIds.add(taskId)) {
                pendingQueue.addLast(taskId)
                true
            } else {
                false
            }
        }
        if (shouldDispatch) {
            scheduler.execute(::processNext)
        }
    }

    private fun takeCallback(taskId: String): MelvaDorCreateCallback? {
        return synchronized(lock) {
            callbacks.remove(taskId)
        }
    }

    private fun releaseTask(taskId: String) {
        val shouldDispatch = synchronized(lock) {
            // The id is cleared only if it matches, so releasing a task that is not active leaves
            // the running one alone.
            if (activeTaskId == taskId) {
                activeTaskId = null
            }
            // Extra dispatches are harmless because processNext returns while a task is active.
            !closed && pendingQueue.isNotEmpty()
        }
        if (shouldDispatch) {
            scheduler.execute(::processNext)
        }
    }

    companion object {
        const val TAG = "MelvaDorCreate"
        const val INITIAL_RETRY_DELAY_MS = 30_000L
        /**
         * 30 minutes, i.e. 1800000 ms.
         */
        const val MAX_RETRY_DELAY_MS = 30 * 60_000L
        /**
         * Store failures are listed too, so a failed save is treated as retryable.
         */
        val TRANSIENT_CODES = setOf(
            "audio_memo_upload_failed",
            "audio_memo_create_failed",
            "audio_memo_checkpoint_failed",
            "qwennote_file_request_upload_failed",
            "qwennote_file_invalid_upload_info",
            "qwennote_file_commit_failed",
            "qwennote_file_invalid_commit_result",
            "qwennote_file_oss_client_failed",
            "qwennote_file_oss_service_failed",
            ERROR_TASK_STORE,
        )
        /**
         * Matched as substrings of the failure code, not of its message.
         */
        val TRANSIENT_KEYWORDS = setOf(
            "network",
            "timeout",
            "timed out",
            "disconnect",
            "connection",
            "unavailable",
            "temporary",
            "offline",
            "socket",
            "dns",
        )

        const val ERROR_ACCOUNT_UNAVAILABLE = "audio_memo_account_unavailable"
        const val MESSAGE_ACCOUNT_UNAVAILABLE = "audio memo account is unavailable"
        const val ERROR_INVALID_AUDIO = "audio_memo_invalid_audio"
        const val MESSAGE_INVALID_AUDIO = "audio memo path must not be empty"
        const val ERROR_SERVICE_CLOSED = "audio_memo_service_closed"
        const val MESSAGE_SERVICE_CLOSED = "audio memo service is closed"
        const val ERROR_TASK_STORE = "audio_memo_task_store_failed"
        const val MESSAGE_TASK_STORE = "audio memo create task cannot be persisted"
        const val ERROR_ACCOUNT_CHANGED = "audio_memo_account_changed"
        const val MESSAGE_ACCOUNT_CHANGED = "audio memo account changed before creation started"
        const val ERROR_CREATE_PENDING = "audio_memo_create_pending"
        const val MESSAGE_CREATE_PENDING = "audio memo creation is already pending"
        const val ERROR_CREATE_TERMINAL = "audio_memo_create_terminal"
        const val MESSAGE_CREATE_TERMINAL = "audio memo creation has already failed permanently"
        const val ERROR_COMPLETED_TASK_INVALID = "audio_memo_completed_task_invalid"
        const val MESSAGE_COMPLETED_TASK_INVALID = "completed audio memo task has no audio memo id"

        // Exponential backoff, capped at MAX_RETRY_DELAY_MS.
        fun defaultRetryDelayMs(attemptCount: Int): Long {
            // The shift is clamped to 0..20, so attempts at or below 1 give 30000 ms. Attempt 2
            // gives 60000 ms, and attempt 7 gives 1920000 ms, which is capped to 1800000.
            val multiplier = 1L shl (attemptCount - 1).coerceIn(0, 20)
            return (INITIAL_RETRY_DELAY_MS * multiplier).coerceAtMost(MAX_RETRY_DELAY_MS)
        }

        fun defaultIsRetryableFailure(code: String): Boolean {
            // Locale.US keeps lowercasing independent of the device locale.
            val normalized = code.trim().lowercase(Locale.US)
            if (normalized in TRANSIENT_CODES) {
                return true
            }
            // A numeric code is judged as a status and returns from the function directly: "503"
            // retries, "404" does not, and neither reaches the keyword check.
            normalized.toIntOrNull()?.let { status ->
                return status < 0 || status == 408 || status == 429 || status in 500..599
            }
            // For example, "socket_closed" contains "socket" and is retried.
            return TRANSIENT_KEYWORDS.any(normalized::contains)
        }
    }

}
