/*
 * Downloads a task's audio into a local file. It first asks the gateway for a download URL and
 * uses the caller's fallback URL when the returned one is blank, then streams the HTTP body into
 * the target file on a background executor. Progress, success and failure are all delivered on the
 * main thread, and each is skipped once the returned handle is cancelled. The worker and the
 * handle share a volatile cancelled flag and the live connection, so cancel can break a blocked
 * read by disconnecting. Partial or empty files are deleted whenever the download fails or is
 * cancelled.
 */
package com.obtaren.qwnote.paas.detail.data

import android.os.Handler
import android.os.Looper
import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.paas.detail.rpc.model.QueryDownloadUrlRequest
import com.obtaren.qwnote.paas.detail.rpc.model.QueryDownloadUrlResponse
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import kotlin.concurrent.thread

internal class MinutesAudioExportLoader(
    private val gateway: MinutesDetailGateway,
) {

    /**
     * Returns the handle at once, and results arrive later through the callback. A blank taskUuid
     * is reported as an INVALID_ARGUMENT_CODE error without any gateway request.
     */
    fun load(
        taskUuid: String,
        fallbackUrl: String,
        targetFile: File,
        onProgress: (Int) -> Unit,
        callback: QNCallback<File>,
    ): MinutesAudioExportHandle {
        val task = Task()
        if (taskUuid.isBlank()) {
            // Delivered through runOnMainThread like every other result, so a cancel that lands
            // first suppresses it.
            runOnMainThread {
                if (!task.cancelled) {
                    callback.onException(QNError(INVALID_ARGUMENT_CODE, "taskUuid is empty"))
                }
            }
            return task
        }

        gateway.queryDownloadUrl(
            QueryDownloadUrlRequest().apply {
                uuid = taskUuid
                needSubTitle = false
            },
            object : QNCallback<QueryDownloadUrlResponse> {
                override fun onSuccess(data: QueryDownloadUrlResponse) {
                    if (task.cancelled) return
                    // Example: if exportUrl is null or "  ", fallbackUrl is used. If both are
                    // blank, the NETWORK_ERROR_CODE error below is raised.
                    val resolvedUrl = data.exportUrl?.takeIf { it.isNotBlank() } ?: fallbackUrl
                    if (resolvedUrl.isBlank()) {
                        runOnMainThread {
                            if (!task.cancelled) {
                                callback.onException(QNError(NETWORK_ERROR_CODE, "audio download url is empty"))
                            }
                        }
                        return
                    }
                    // This callback may run on the gateway's thread, and download moves the
                    // blocking work onto the executor.
                    download(task, resolvedUrl, targetFile, onProgress, callback)
                }

                override fun onException(error: QNError) {
                    runOnMainThread {
                        if (!task.cancelled) {
                            callback.onException(error)
                        }
                    }
                }
            },
        )
        return task
    }

    private fun download(
        task: Task,
        url: String,
        targetFile: File,
        onProgress: (Int) -> Unit,
        callback: QNCallback<File>,
    ) {
        // The executor lives in the companion, so downloads from every loader instance run one at
        // a time, in submission order.
        executor.execute {
            if (task.cancelled) {
                targetFile.delete()
                return@execute
            }
            val failure = runCatching {
                val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = TIMEOUT_MS
                    readTimeout = TIMEOUT_MS
                    requestMethod = "GET"
                }
                // Published so cancel() on another thread can disconnect it and unblock a pending
                // read.
                task.connection = connection
                try {
                    val code = connection.responseCode
                    if (code !in HTTP_OK_RANGE) {
                        // Throws inside runCatching, so a 404 ends up as the failure message "http
                        // 404".
                        error("http $code")
                    }
                    targetFile.parentFile?.mkdirs()
                    // contentLength is -1 when the size is unknown, and then no progress is
                    // reported at all.
                    val total = connection.contentLength.toLong()
                    var downloaded = 0L
                    var lastProgress = -1
                    connection.inputStream.use { input ->
                        FileOutputStream(targetFile).use { output ->
                            val buffer = ByteArray(BUFFER_SIZE)
                            while (true) {
                                if (task.cancelled) {
                                    error("download cancelled")
                                }
                                val read = input.read(buffer)
                                if (read < 0) {
                                    break
                                }
                                output.write(buffer, 0, read)
                                downloaded += read
                                if (total > 0L) {
                                    // Example: 3,000 of 12,000 bytes gives 25. Only a change in
                                    // the whole percent posts a callback, so at most 101 are
                                    // posted.
                                    val progress = ((downloaded * 100) / total).toInt().coerceIn(0, 100)
                                    if (progress != lastProgress) {
                                        lastProgress = progress
                                        runOnMainThread {
                                            if (!task.cancelled) {
                                                onProgress(progress)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A 2xx reply with no body still counts as a failure.
                    if (targetFile.length() <= 0L) {
                        error("audio file is empty")
                    }
                } finally {
                    // Cleared before disconnect so a later cancel does not disconnect a connection
                    // that is already finished.
                    task.connection = null
                    connection.disconnect()
                }
            }.exceptionOrNull()
            // Any thrown error, including the cancel error, deletes the partial file. A throwable
            // without a message becomes "download failed".
            val failureMessage = failure?.let {
                targetFile.delete()
                it.message ?: "download failed"
            }
            // A cancel that arrives after a finished download still deletes the file and sends no
            // callback.
            if (task.cancelled) {
                targetFile.delete()
                return@execute
            }
            runOnMainThread {
                if (task.cancelled) return@runOnMainThread
                if (failureMessage == null) {
                    callback.onSuccess(targetFile)
                } else {
                    callback.onException(QNError(NETWORK_ERROR_CODE, failureMessage))
                }
            }
        }
    }

    /**
     * Runs the action inline when already on the main thread, otherwise posts it to mainHandler.
     */
    private fun runOnMainThread(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action()
        } else {
            mainHandler.post(action)
        }
    }

    private class Task : MinutesAudioExportHandle {
        @Volatile
        var cancelled: Boolean = false

        @Volatile
        var connection: HttpURLConnection? = null

        /**
         * The flag is set first so the read loop and all pending main-thread callbacks see it.
         * Disconnect runs on a new thread so the caller does not wait, and its exceptions are
         * ignored.
         */
        override fun cancel() {
            cancelled = true
            connection?.let { current ->
                thread(start = true) {
                    runCatching { current.disconnect() }
                }
            }
        }
    }

    private companion object {
        /**
         * Applies to both the connect and each individual read.
         */
        const val TIMEOUT_MS = 30_000
        const val BUFFER_SIZE = 8 * 1024
        /**
         * Codes are passed to QNError as strings.
         */
        const val INVALID_ARGUMENT_CODE = "-3"
        const val NETWORK_ERROR_CODE = "-2"
        val HTTP_OK_RANGE = 200..299

        private val executor = Executors.newSingleThreadExecutor()
    }

    private val mainHandler = Handler(Looper.getMainLooper())
}
