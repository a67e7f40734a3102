/*
 * Downloads a batch of recordings from a device over its own Wi-Fi hotspot. The session opens the
 * hotspot and the connector joins it. A background thread then fetches each fid over HTTP, starts
 * a native conversion and waits for handleConvertResult to deliver the converted file. The
 * download thread, session callbacks and outside callers share the stopped flag, the live
 * connection, the pending conversion and the cancelled-fid set. stop and cancelFile interrupt work
 * by disconnecting that connection and releasing the conversion latch. cleanup closes the hotspot
 * at most once: it is held back while openAp is still pending, and later callers receive the
 * stored outcome.
 */
package com.obtaren.qwnote.quabezo.wifi

import android.content.Context
import android.net.Network
import android.net.Uri
import com.android.dingersdk.nativeInterface.QuabezoAudioTools
import com.obtaren.qwnote.quabezo.QuabezoSession
import com.obtaren.qwnote.quabezo.QuabezoSyncedFile
import com.obtaren.qwnote.quabezo.WifiLinkData
import com.obtaren.qwnote.quabezo.WifiTransferListener
import com.obtaren.qwnote.quabezo.parseQuabezoEncryptionFlag
import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * WiFi 快传下载流程：
 *   1. 下行 openAp(wifiType=0) → 设备回 {ssid, passwd, url, ip, port}
 *   2. 加入设备热点；自动加入失败时可等待用户手动连接
 *   3. 逐个 GET `{url}/{fid14}` 直连下载，落盘 `{fid14}.opus` 后转换为 ogg；HTTP 408/503
 *      总共最多尝试 3 次；其他异常不重试，立即通知调用方
 *   4. closeAp 释放热点，回调 onAllComplete
 * 下载失败（含重试用尽）先执行 closeAp，再通过 listener.onError 通知调用方。
 */
internal class WifiTransfer(
    context: Context,
    private val session: QuabezoSession,
    private val saveDir: File,
    internal val listener: WifiTransferListener,
) {

    /**
     * Joins the hotspot in start and is disconnected again in cleanup before closeAp is sent.
     */
    private val wifiConnector = QuabezoWifiConnector(context)

    /**
     * Set only by stop and never cleared. The download loop and every connect callback check it,
     * and those run on different threads, hence the volatile.
     */
    @Volatile
    internal var stopped = false
    /**
     * Pairs the fid with its live request so cancelFile can disconnect only the file it names; the
     * request must be aborted because a blocking read would not otherwise notice the cancel.
     */
    @Volatile
    private var currentConnection: Pair<Long, HttpURLConnection>? = null

    /**
     * The conversion the download thread is blocked on; handleConvertResult fills in its record
     * and releases its latch.
     */
    @Volatile
    private var pendingConversion: PendingConversion? = null
    /**
     * Entries are never removed, so a cancelled fid stays skipped for the lifetime of this
     * instance.
     */
    private val cancelledFids: MutableSet<Long> = ConcurrentHashMap.newKeySet()

    /**
     * True while openAp is outstanding; a cleanup in that window only queues its callback, and the
     * start callback repeats cleanup once the flag is cleared.
     */
    private var starting = false
    private var closing = false
    private var cleanedUp = false
    private var cleanupError: Pair<String, String>? = null
    private val lock = Any()
    private val cleanupCallbacks = ArrayList<Callback<Unit>>()

    /**
     * Each path through start ends either in downloadInBackground or in cleanup followed by
     * listener.onError.
     */
    fun start(fids: List<Long>) {
        synchronized(lock) { starting = true }
        // Both the validation failure and the device reply go through this callback, so starting
        // is cleared before any cleanup; otherwise cleanup would see starting and skip closeAp.
        val startCallback = object : Callback<WifiLinkData> {
            override fun onSuccess(t: WifiLinkData) {
                synchronized(lock) { starting = false }
                QuabezoTraceUtils.i(TAG,
                    "[start] ap opened ssid=${t.ssid} url=${t.url}")
                // A stop that arrived while openAp was pending returned early from its own
                // cleanup; this call is the one that actually closes the hotspot.
                if (stopped) {
                    cleanup(null)
                    return
                }
                wifiConnector.connect(t.ssid, t.password, { success, network ->
                    if (stopped) {
                        cleanup(null)
                        return@connect
                    }
                    if (success) {
                        listener.onConnected()
                        downloadInBackground(fids, t, network)
                        return@connect
                    }
                    QuabezoTraceUtils.i(TAG, "[start] join ap failed")
                    // The listener decides whether to wait for the user to join by hand; false
                    // fails at once with code 2.
                    val awaitingUser = listener.onManualConnectionRequired(t.ssid, t.password)
                    if (awaitingUser) {
                        wifiConnector.awaitManualConnection(t.ssid) { joined, manualNetwork ->
                            if (stopped) {
                                cleanup(null)
                                return@awaitManualConnection
                            }
                            if (joined) {
                                listener.onConnected()
                                downloadInBackground(fids, t, manualNetwork)
                            } else {
                                cleanup(null)
                                listener.onError("2", "join device hotspot failed")
                            }
                        }
                    } else {
                        cleanup(null)
                        listener.onError("2", "join device hotspot failed")
                    }
                })
            }

            override fun onException(code: String, msg: String) {
                synchronized(lock) { starting = false }
                QuabezoTraceUtils.i(TAG, "[start] openAp failed: $code $msg")
                cleanup(null)
                listener.onError(code, msg)
            }
        }
        session.openAp(WIFI_TYPE_TRANSFER, object : Callback<JSONObject> {
            override fun onSuccess(t: JSONObject) {
                // Only ssid, passwd and url are required; a missing ip becomes an empty string and
                // a missing port becomes 0.
                val body = t.optJSONObject("body")
                val ssid = body?.optString("ssid").orEmpty()
                val password = body?.optString("passwd").orEmpty()
                val url = body?.optString("url").orEmpty()
                if (body == null || ssid.isEmpty() || password.isEmpty() || url.isEmpty()) {
                    startCallback.onException("2", "openAp missing ssid/passwd/url")
                    return
                }
                startCallback.onSuccess(WifiLinkData(
                    ssid = ssid,
                    password = password,
                    url = url,
                    ip = body.optString("ip"),
                    port = body.optInt("port"),
                ))
            }

            override fun onException(code: String, msg: String) {
                startCallback.onException(code, msg)
            }
        })
    }

    /**
     * The flag is set first so every loop and callback sees it. Disconnecting aborts a blocking
     * read, and counting down wakes a conversion wait. The download thread then throws, finds
     * stopped set and returns without reporting an error. The callback receives the closeAp
     * outcome, immediately if cleanup already finished.
     */
    fun stop(callback: Callback<Unit>? = null) {
        QuabezoTraceUtils.i(TAG, "[stop]")
        stopped = true
        currentConnection?.second?.disconnect()
        pendingConversion?.latch?.countDown()
        cleanup(callback)
    }

    /**
     * A fid that has not started yet is simply skipped. If it is downloading or converting, the
     * resulting IOException is swallowed in downloadAll, which moves on to the next fid.
     */
    fun cancelFile(fid: Long) {
        cancelledFids.add(fid)
        currentConnection?.takeIf { it.first == fid }?.second?.disconnect()
        pendingConversion?.takeIf { it.fid == fid }?.latch?.countDown()
    }

    /**
     * Returns true when the event belongs to this transfer, whether it is a cancelled fid or the
     * pending one. Returns false for null or invalid JSON, a missing body, no pending conversion,
     * or another fid; a missing fid reads as 0.
     */
    fun handleConvertResult(payload: String?): Boolean {
        val body = try {
            JSONObject(payload ?: "").optJSONObject("body")
        } catch (e: JSONException) {
            QuabezoTraceUtils.i(TAG, "[handleConvertResult] invalid json: ${e.message}")
            null
        } ?: return false
        val fid = body.optLong("fid")
        // Late results for cancelled files are consumed without touching the pending conversion.
        if (fid in cancelledFids) return true
        val pending = pendingConversion ?: return false
        // A mismatch leaves the latch alone, so the waiter keeps waiting for its own fid or the
        // timeout.
        if (body.optLong("fid") != pending.fid) return false
        // A blank oggPath leaves record null, but the latch is still released below, so
        // convertToOgg fails with "convert failed" instead of waiting out the timeout.
        body.optString("oggPath")
            .takeIf { it.isNotBlank() }
            ?.let { oggPath ->
                pending.record = QuabezoSyncedFile(
                    fid = pending.fid,
                    audioPath = oggPath,
                    durationMs = body.optLong("duration") * 1_000L,
                    isIncognito = body.optInt("isIncognitoMode", -1),
                    isEncrypt = parseQuabezoEncryptionFlag(body.opt("isEncrypt")),
                )
            }
        pending.latch.countDown()
        return true
    }

    /**
     * Concurrent callers that arrive while closeAp is in flight only queue their callback.
     */
    internal fun cleanup(callback: Callback<Unit>?) {
        synchronized(lock) {
            if (cleanedUp) {
                callback?.let {
                    cleanupError?.let { error -> it.onException(error.first, error.second) }
                        ?: it.onSuccess(Unit)
                }
                return
            }
            callback?.let { cleanupCallbacks.add(it) }
            // closing is never reset, so disconnect and closeAp run at most once per instance.
            if (starting || closing) return
            closing = true
        }
        wifiConnector.disconnect()
        session.closeAp(object : Callback<JSONObject> {
            override fun onSuccess(t: JSONObject) = finishCleanup(null)
            override fun onException(code: String, msg: String) {
                QuabezoTraceUtils.w(TAG, "[closeAp] failed: $code $msg")
                finishCleanup(code to msg)
            }
        })
    }

    /**
     * Callbacks are copied under the lock but invoked outside it, so a callback that calls stop or
     * cleanup does not run while the lock is held.
     */
    private fun finishCleanup(error: Pair<String, String>?) {
        val callbacks = synchronized(lock) {
            cleanedUp = true
            cleanupError = error
            ArrayList(cleanupCallbacks).also { cleanupCallbacks.clear() }
        }
        callbacks.forEach { callback ->
            error?.let { callback.onException(it.first, it.second) } ?: callback.onSuccess(Unit)
        }
    }

    /**
     * Starts a new thread on every call; start reaches it at most once per successful join.
     */
    fun downloadInBackground(fids: List<Long>, data: WifiLinkData, network: Network?) {
        Thread({ downloadAll(fids, data, network) }, "WifiTransfer").start()
    }

    /**
     * Files are fetched strictly one after another. The first failure that is not a cancel aborts
     * the whole batch. When stopped, the loop returns silently because stop owns the cleanup.
     */
    private fun downloadAll(fids: List<Long>, data: WifiLinkData, network: Network?) {
        for (fid in fids) {
            if (stopped) break
            if (fid in cancelledFids) continue
            // Reports 0% with speed 0 before each file starts.
            listener.onFileProgress(fid, 0, 0L)
            try {
                val synced = downloadWithRetry(fid, data, network)
                // Guards against a stop or cancel that lands after downloadWithRetry has already
                // returned.
                if (!stopped && fid !in cancelledFids) {
                    listener.onFileComplete(synced)
                }
            } catch (e: IOException) {
                if (fid in cancelledFids) continue
                QuabezoTraceUtils.i(TAG, "[downloadAll] fid=$fid failed: ${e.message}")
                if (!stopped) {
                    cleanup(null)
                    listener.onError("5", "download failed: ${e.message}")
                }
                return
            }
        }
        if (!stopped) {
            cleanup(null)
            listener.onAllComplete()
        }
    }

    /**
     * Only HttpStatusException (408 or 503) is retried, immediately and with no delay; any other
     * IOException escapes on the first attempt. Three 503 replies end by rethrowing the last one
     * as "http 503". Cancellation is checked before every attempt.
     */
    private fun downloadWithRetry(fid: Long, data: WifiLinkData, network: Network?): QuabezoSyncedFile {
        var lastError: IOException? = null
        repeat(MAX_DOWNLOAD_ATTEMPTS) { attempt ->
            throwIfCancelled(fid)
            try {
                return downloadOne(fid, data, network)
            } catch (e: HttpStatusException) {
                lastError = e
                QuabezoTraceUtils.i(TAG,
                    "[downloadOneWithRetry] fid=$fid attempt=${attempt + 1}/$MAX_DOWNLOAD_ATTEMPTS " +
                            "code=${e.statusCode}")
            }
        }
        throw lastError ?: IOException("download failed")
    }

    /**
     * Marks the retryable status codes so downloadWithRetry can tell them apart from other I/O
     * failures.
     */
    private class HttpStatusException(
        val statusCode: Int,
    ) : IOException("http $statusCode")

    private fun downloadOne(fid: Long, data: WifiLinkData, network: Network?): QuabezoSyncedFile {
        /**
         * Zero-pads to 14 digits: fid 42 gives "00000000000042", appended as a path segment of the
         * device url.
         */
        val fileName = String.format("%014d", fid)
        val fileUrl = Uri.parse(data.url)
            .buildUpon()
            .appendPath(fileName)
            .build()
            .toString()
        QuabezoTraceUtils.i(TAG, "[downloadOne] fid=$fid url=$fileUrl")
        val rawConnection = URL(fileUrl).let {
            // A non-null network binds the request to the hotspot even when another network is the
            // default; null uses default routing.
            network?.openConnection(it) ?: it.openConnection()
        }
        val connection = rawConnection as HttpURLConnection
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS)
        connection.setReadTimeout(READ_TIMEOUT_MS)
        connection.requestMethod = "GET"
        try {
            // Published before connect so a cancel can abort the connect itself; the check right
            // after catches a cancel that arrived before publication.
            currentConnection = fid to connection
            throwIfCancelled(fid)
            connection.connect()
            val code = connection.responseCode
            if (code != HttpURLConnection.HTTP_OK) {
                if (code == HTTP_REQUEST_TIMEOUT || code == HttpURLConnection.HTTP_UNAVAILABLE) {
                    throw HttpStatusException(code)
                }
                throw IOException("http $code")
            }

            // contentLength is -1 when the server sends no length; no percentage events are sent
            // in that case until the final one below.
            val total = connection.contentLength.toLong()
            val out = File(saveDir, "$fileName.opus")
            var downloaded = 0L
            var lastReportedPercent = -1
            val startedAt = System.nanoTime()

            connection.inputStream.use { input ->
                FileOutputStream(out).use { output ->
                    val buf = ByteArray(BUFFER_SIZE)
                    // The loop also ends on stop or cancel; the check after the streams close
                    // turns that into an IOException.
                    while (!stopped && fid !in cancelledFids) {
                        val n = input.read(buf)
                        if (n < 0) break
                        output.write(buf, 0, n)
                        downloaded += n
                        if (total > 0) {
                            // For example, 3 MiB of 4 MiB gives 75. Events fire only when the
                            // integer percent changes, so there are at most 101 per file.
                            val percent = (downloaded * 100 / total).toInt().coerceIn(0, 100)
                            if (percent != lastReportedPercent) {
                                lastReportedPercent = percent
                                listener.onFileProgress(
                                    fid,
                                    percent,
                                    bytesPerSecond(downloaded, System.nanoTime() - startedAt)
                                )
                            }
                        }
                    }
                }
            }
            throwIfCancelled(fid)

            // 没有文件总长度时补报一次 100% 的终态进度。
            if (!stopped && total <= 0L) {
                listener.onFileProgress(
                    fid,
                    100,
                    bytesPerSecond(downloaded, System.nanoTime() - startedAt)
                )
            }
            return convertToOgg(fid, out.path)
        } finally {
            // The identity check keeps a newer request from being cleared.
            if (currentConnection?.second === connection) {
                currentConnection = null
            }
            connection.disconnect()
        }
    }

    /**
     * For example, 2,000,000 bytes in 500,000,000 ns gives 4,000,000 bytes per second; zero
     * elapsed time yields 0.
     */
    private fun bytesPerSecond(bytes: Long, elapsedNanos: Long): Long {
        if (elapsedNanos <= 0L) return 0L
        return (bytes.toDouble() * NANOS_PER_SECOND / elapsedNanos)
            .toLong()
            .coerceAtLeast(0L)
    }

    private fun throwIfCancelled(fid: Long) {
        if (stopped || fid in cancelledFids) {
            throw IOException("file transfer cancelled")
        }
    }

    /**
     * The pending entry is registered before the native call so a fast result finds it. A non-zero
     * start code fails at once. The latch is released by handleConvertResult, cancelFile or stop,
     * and after waking, cancellation is checked again before the record is returned.
     */
    private fun convertToOgg(fid: Long, path: String): QuabezoSyncedFile {
        val pending = PendingConversion(fid)
        pendingConversion = pending
        return try {
            throwIfCancelled(fid)
            val result = QuabezoAudioTools.OpusConvertToOgg(path)
            if (result != 0) throw IOException("convert start failed: $result")
            if (!pending.latch.await(CONVERT_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                throw IOException("convert timeout")
            }
            throwIfCancelled(fid)
            pending.record ?: throw IOException("convert failed")
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            throw IOException("convert interrupted", e)
        } finally {
            // Cleared only if still ours, matching the identity rule used for currentConnection.
            if (pendingConversion === pending) pendingConversion = null
        }
    }

    /**
     * A latch of one makes the first countDown end the wait. record is written on the thread
     * delivering the result and read by the download thread.
     */
    private data class PendingConversion(
        val fid: Long,
        val latch: CountDownLatch = CountDownLatch(1),
        @Volatile var record: QuabezoSyncedFile? = null,
    )

    companion object {
        private const val TAG = "WifiTransfer"
        // openAp(wifiType) 的热点类型，固定为 0（WiFi 快传）。
        private const val WIFI_TYPE_TRANSFER = 0
        /**
         * Connect and read timeouts apply to each attempt separately; the read timeout bounds a
         * single blocking read, not the whole file.
         */
        private const val CONNECT_TIMEOUT_MS = 15_000
        private const val READ_TIMEOUT_MS = 30_000
        private const val BUFFER_SIZE = 8 * 1024
        private const val HTTP_REQUEST_TIMEOUT = 408
        private const val MAX_DOWNLOAD_ATTEMPTS = 3
        private const val NANOS_PER_SECOND = 1_000_000_000L
        private const val CONVERT_TIMEOUT_SECONDS = 30L
    }
}
