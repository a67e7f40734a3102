/*
 * Fetches the text of an exported minutes item in two steps. First it asks the gateway for a
 * download URL. Then it downloads that URL as UTF-8 text on a background thread and reports the
 * result through the callback on the main thread. Gateway errors, HTTP failures and blank bodies
 * all go to onException, and only non-blank text reaches onSuccess. The executor sits in the
 * companion and has one thread, so downloads from every loader instance run one at a time, in the
 * order they were queued.
 */
package com.obtaren.qwnote.paas.detail.data

import android.os.Handler
import android.os.Looper
import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

internal class MinutesContentCopyLoader(
    private val gateway: MinutesDetailGateway
) {

    fun load(
        taskUuid: String,
        contentType: MinutesCopyContentType,
        targetLang: String? = null,
        callback: QNCallback<String>
    ) {
        // Each gateway result, success or error, ends in a callback call on the main thread.
        gateway.exportContentUrl(taskUuid, contentType, targetLang, object : QNCallback<String> {
            override fun onSuccess(data: String) {
                // The URL string from the gateway is used as it is, and the download is moved off
                // the thread that delivered it.
                fetchInBackground(data, callback)
            }

            override fun onException(error: QNError) {
                dispatchToMain {
                    callback.onException(error)
                }
            }
        })
    }

    private fun fetchInBackground(downloadUrl: String, callback: QNCallback<String>) {
        executor.execute {
            fetchAndDeliver(downloadUrl, callback)
        }
    }

    private fun fetchAndDeliver(downloadUrl: String, callback: QNCallback<String>) {
        // runCatching turns malformed URLs, connection errors, timeouts and non-2xx statuses into
        // a failure, so none of them escape on the executor thread.
        val result = runCatching { fetchText(downloadUrl) }
        result.exceptionOrNull()?.let { throwable ->
            dispatchToMain {
                callback.onException(
                    QNError(
                        NETWORK_ERROR_CODE,
                        throwable.message ?: "download failed"
                    )
                )
            }
            return
        }

        val content = result.getOrThrow()
        // A 2xx response whose body is empty or only whitespace, such as "  \n", is reported with
        // the same code as a network failure.
        if (content.isBlank()) {
            dispatchToMain {
                callback.onException(
                    QNError(
                        NETWORK_ERROR_CODE,
                        "export content is empty"
                    )
                )
            }
            return
        }
        dispatchToMain {
            callback.onSuccess(content)
        }
    }

    // Runs the task directly when already on the main thread, otherwise posts it there.
    private fun dispatchToMain(task: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.invoke()
        } else {
            mainHandler.post(task)
        }
    }

    private companion object {
        private const val NETWORK_ERROR_CODE = "-2"
        /**
         * This limit applies to connecting and to each blocking read separately, so it does not
         * cap the whole download.
         */
        private const val TIMEOUT_MS = 15_000
        private val HTTP_OK_RANGE = 200..299

        /**
         * One thread shared by all loaders, so a slow download delays the ones queued behind it.
         */
        private val executor = Executors.newSingleThreadExecutor()

        fun fetchText(downloadUrl: String): String {
            val connection = URL(downloadUrl).openConnection() as HttpURLConnection
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.requestMethod = "GET"
            try {
                val statusCode = connection.responseCode
                // A 404 response, for example, throws "http 404", and that text becomes the
                // QNError message.
                if (statusCode !in HTTP_OK_RANGE) {
                    throw IllegalStateException("http $statusCode")
                }
                return connection.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
                    reader.readText()
                }
            } finally {
                // Runs whether the read succeeded or threw.
                connection.disconnect()
            }
        }
    }

    /**
     * Bound to the main looper, so tasks posted from the executor thread run on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
}
