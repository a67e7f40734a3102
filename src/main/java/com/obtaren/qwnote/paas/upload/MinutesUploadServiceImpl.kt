/*
 * Runs uploads one at a time. Each uploadOss call becomes a task that queues on the executor,
 * guarded by queueLock and the running flag. A task checks the file and the target. If either is
 * bad, it reports failure. Otherwise it hands the file to the OssUploader with a QueuedCallback.
 * Every way a task ends must call scheduleDrain exactly once, which starts the next task or marks
 * the queue idle. Without that call, running stays true and later uploads never start.
 */
package com.obtaren.qwnote.paas.upload

import com.obtaren.qwnote.rpc.upload.AliyunOssUploader
import com.obtaren.qwnote.rpc.upload.OssUploadTarget
import com.obtaren.qwnote.rpc.upload.OssUploader
import java.io.File
import java.util.ArrayDeque
import java.util.concurrent.Executor
import java.util.concurrent.Executors

class MinutesUploadServiceImpl(
    private val ossUploader: OssUploader,
    private val queueExecutor: Executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "minutes-upload-queue").apply {
            // The thread is a daemon so that the queue thread alone does not keep the JVM running.
            isDaemon = true
        }
    },
) : MinutesUploadService {
    private val queueLock = Any()
    // Tasks waiting their turn. It is empty whenever running is false, because enqueue adds and
    // removes within one locked step.
    private val pendingTasks = ArrayDeque<() -> Unit>()
    // True from the moment a task is taken until scheduleDrain finds no task waiting.
    private var running = false

    override fun uploadOss(file: MinutesUploadFile, target: OssUploadTarget, callback: MinutesUploadCallback) {
        enqueue {
            val validationMessage = when {
                file.path.isEmpty() -> "upload file path is empty"
                // isFile is false both for a missing path and for a directory.
                !File(file.path).isFile -> "upload file is missing"
                else -> null
            }
            if (validationMessage != null) {
                // The finally block still releases the queue if the caller's onFailure throws.
                try {
                    callback.onFailure(ERROR_INVALID_FILE, validationMessage)
                } finally {
                    scheduleDrain()
                }
                return@enqueue
            }
            if (target.endpoint.isEmpty() || target.bucket.isEmpty() || target.objectName.isEmpty()) {
                try {
                    callback.onFailure(ERROR_INVALID_TARGET, "OSS upload target is invalid")
                } finally {
                    scheduleDrain()
                }
                return@enqueue
            }
            // The task returns once the upload has started. The queue stays busy until the
            // completion reaches this wrapper, on whatever thread that happens.
            val taskCallback = QueuedCallback(callback, this)
            ossUploader.upload(file.path, target, taskCallback::onProgress) { error ->
                if (error == null) {
                    taskCallback.onSuccess(MinutesUploadResult(remoteFileId = target.objectName))
                } else {
                    // OSS client and service failures are reported under one code
                    val code = when (error.code) {
                        AliyunOssUploader.ERROR_OSS_CLIENT,
                        AliyunOssUploader.ERROR_OSS_SERVICE,
                        -> "oss_upload_client"
                        else -> error.code
                    }
                    taskCallback.onFailure(code, error.message)
                }
            }
        }
    }

    // Adds a task to the queue and starts it right away if no upload is running.
    private fun enqueue(task: () -> Unit) {
        queueExecutor.execute {
            // Adding the task and checking the flag happen under one lock, so a task cannot slip
            // in while scheduleDrain is marking the queue idle. For example, when the queue is
            // idle, call A is added, removed again and run at once. Call B, arriving while A runs,
            // stays queued.
            val first = synchronized(queueLock) {
                pendingTasks.addLast(task)
                if (running) {
                    null
                } else {
                    running = true
                    pendingTasks.removeFirst()
                }
            }
            // The task runs outside the lock, so the callbacks and the upload never hold
            // queueLock.
            first?.invoke()
        }
    }

    // Runs the next queued task once the current one has finished, or marks the queue idle.
    private fun scheduleDrain() {
        // Posting to the executor starts the next task after the finishing callback returns, not
        // nested inside it.
        queueExecutor.execute {
            val next = synchronized(queueLock) {
                if (pendingTasks.isEmpty()) {
                    running = false
                    null
                } else {
                    pendingTasks.removeFirst()
                }
            }
            next?.invoke()
        }
    }

    // Progress passes straight through, while success and failure release the queue in a finally
    // block even if the delegate throws.
    private class QueuedCallback(
        private val delegate: MinutesUploadCallback,
        private val owner: MinutesUploadServiceImpl,
    ) : MinutesUploadCallback {
        override fun onProgress(progress: Int) {
            delegate.onProgress(progress)
        }

        override fun onSuccess(result: MinutesUploadResult) {
            try {
                delegate.onSuccess(result)
            } finally {
                owner.scheduleDrain()
            }
        }

        override fun onFailure(code: String, message: String) {
            try {
                delegate.onFailure(code, message)
            } finally {
                owner.scheduleDrain()
            }
        }
    }

    companion object {
        private const val ERROR_INVALID_FILE = "minutes_upload_invalid_file"
        private const val ERROR_INVALID_TARGET = "minutes_upload_invalid_target"
    }
}
