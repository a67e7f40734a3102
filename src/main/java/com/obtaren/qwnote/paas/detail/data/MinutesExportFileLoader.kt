/*
 * Asks the gateway to export a task's minutes, then downloads the returned URL into a local file
 * and reports progress and the result on the main thread. load checks the input, builds the export
 * request and, once it gets a URL, hands it to downloadAsync. downloadAsync runs downloadFile on a
 * shared background thread and turns any thrown error into a network QNError. Every callback goes
 * through runOnMainThread, whichever thread the gateway or the executor used.
 */
package com.obtaren.qwnote.paas.detail.data

import android.os.Handler
import android.os.Looper
import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesExportLocalRequestModel
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesExportLocalResponseModel
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * 对应客户端的 exportUrl 下一步：下载到本地文件
 */
internal class MinutesExportFileLoader(
    private val gateway: MinutesDetailGateway
) {
    /**
     * The executor lives in the companion, so all loader instances share one worker thread and
     * their downloads run one at a time, in the order they were submitted.
     */
    companion object {
        /**
         * Error code for a missing export URL and for any download failure.
         */
        private const val NETWORK_ERROR_CODE = "-2"
        /**
         * Error code for a blank taskUuid, which is rejected before any request is sent.
         */
        private const val INVALID_ARGUMENT_CODE = "-3"
        private const val BUFFER_SIZE = 8 * 1024
        private const val TIMEOUT_MS = 30_000
        /**
         * Any 2xx status counts as success. A 204 passes this check but then fails the empty-file
         * check.
         */
        private val HTTP_OK_RANGE = 200..299

        private val executor = Executors.newSingleThreadExecutor()
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    fun load(
        taskUuid: String,
        contentType: MinutesCopyContentType,
        fileType: String,
        targetFile: File,
        exportSpeaker: Boolean = true,
        exportTime: Boolean = true,
        targetLang: String? = null,
        supportBilingual: Boolean = false,
        onProgress: (Int) -> Unit = {},
        callback: QNCallback<File>
    ) {
        // The rejection still goes through the main thread, so callers get the same threading as
        // on the async paths.
        if (taskUuid.isBlank()) {
            runOnMainThread {
                callback.onException(QNError(INVALID_ARGUMENT_CODE, "taskUuid is empty"))
            }
            return
        }

        gateway.minutesExportLocal(
            MinutesExportLocalRequestModel().apply {
                this.taskUuid = taskUuid
                this.speaker = exportSpeaker
                this.timestamp = exportTime
                this.exportFileType = fileType
                this.targetLang = targetLang
                this.supportBilingual = supportBilingual
                this.exportContentType = contentType.serverValue
            },
            object : QNCallback<MinutesExportLocalResponseModel> {
                override fun onSuccess(data: MinutesExportLocalResponseModel) {
                    // A null URL becomes empty here, so both null and blank fail the same way.
                    val exportUrl = data.exportUrl.orEmpty()
                    if (exportUrl.isBlank()) {
                        runOnMainThread {
                            callback.onException(QNError(NETWORK_ERROR_CODE, "export url is empty"))
                        }
                        return
                    }
                    // The download moves to the executor, so the gateway's callback thread is
                    // never blocked by file I/O.
                    downloadAsync(exportUrl, targetFile, onProgress, callback)
                }

                override fun onException(error: QNError) {
                    runOnMainThread { callback.onException(error) }
                }
            }
        )
    }

    private fun downloadAsync(
        exportUrl: String,
        targetFile: File,
        onProgress: (Int) -> Unit,
        callback: QNCallback<File>
    ) {
        executor.execute {
            // runCatching catches every throwable from downloadFile, including the
            // IllegalStateExceptions it throws for a bad status or an empty file.
            val result = runCatching {
                downloadFile(exportUrl, targetFile, onProgress)
            }
            result.fold(
                onSuccess = {
                    runOnMainThread { callback.onSuccess(targetFile) }
                },
                onFailure = { throwable ->
                    targetFile.delete()
                    runOnMainThread {
                        callback.onException(QNError(NETWORK_ERROR_CODE, throwable.message ?: "download failed"))
                    }
                }
            )
        }
    }

    @Throws(IOException::class)
    private fun downloadFile(
        exportUrl: String,
        targetFile: File,
        onProgress: (Int) -> Unit
    ) {
        // A URL that is not http or https fails this cast, and runCatching reports it as a
        // download failure.
        val connection = (URL(exportUrl).openConnection() as HttpURLConnection).apply {
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            requestMethod = "GET"
        }

        try {
            // Reading responseCode sends the request and waits for the headers, within the connect
            // and read timeouts.
            val responseCode = connection.responseCode
            if (responseCode !in HTTP_OK_RANGE) {
                throw IllegalStateException("http $responseCode")
            }
            // If the directories cannot be created, FileOutputStream throws and the download
            // fails.
            targetFile.parentFile?.mkdirs()
            // This is -1 when the server sends no length, and then no progress is reported at all.
            val total = connection.contentLengthLong
            connection.inputStream.use { input ->
                FileOutputStream(targetFile).use { output ->
                    val buffer = ByteArray(BUFFER_SIZE)
                    var read = 0L
                    var lastProgress = -1
                    while (true) {
                        val length = input.read(buffer)
                        if (length < 0) break
                        output.write(buffer, 0, length)
                        read += length
                        if (total > 0L) {
                            // The multiply happens before the divide, so integer division keeps
                            // the percentage. With total 50000 and read 8192, 819200 / 50000 gives
                            // 16. coerceIn caps the value at 100 if the body is longer than
                            // declared.
                            val progress = ((read * 100L) / total).toInt().coerceIn(0, 100)
                            // Only a changed percentage is posted, so at most 101 posts reach the
                            // main thread.
                            if (progress != lastProgress) {
                                lastProgress = progress
                                runOnMainThread { onProgress(progress) }
                            }
                        }
                    }
                }
            }
            // A 2xx response with an empty body still counts as a failure.
            if (targetFile.length() <= 0L) {
                throw IllegalStateException("export file is empty")
            }
        } finally {
            // The connection is disconnected on every path, including early throws.
            connection.disconnect()
        }
    }

    /**
     * On the main thread the action runs at once. From any other thread it is queued on
     * mainHandler.
     */
    private fun runOnMainThread(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action()
        } else {
            mainHandler.post(action)
        }
    }
}
