/*
 * Estimates export sizes for a cloud recording. It checks that the download info is ready, then on
 * service.executor opens resourceUrl and reads the audio header with the supplied headers. It
 * reports the MP3 size it was given together with a WAV size derived from request.durationMs and
 * that header.
 */
package com.obtaren.qwnote.quabezo.file

import com.obtaren.qwnote.quabezo.QuabezoCloudExportRequest
import com.obtaren.qwnote.quabezo.QuabezoCloudMinutesFileDownloadInfo
import com.obtaren.qwnote.quabezo.QuabezoFileExportSizes
import com.obtaren.qwnote.iot.callback.Callback
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

internal class CloudExportSizesCallback(
    private val callback: Callback<QuabezoFileExportSizes>,
    private val service: QuabezoFileServiceImpl,
    private val mp3Bytes: Long,
    private val request: QuabezoCloudExportRequest,
) : Callback<QuabezoCloudMinutesFileDownloadInfo> {
    override fun onSuccess(t: QuabezoCloudMinutesFileDownloadInfo) {
        // Only state 2 with a non-blank URL proceeds. Anything else fails as not ready without
        // touching the network.
        if (
            t.state != QuabezoFileServiceImpl.CLOUD_FILE_DOWNLOAD_READY ||
            t.resourceUrl.isBlank()
        ) {
            callback.onException(
                QuabezoFileServiceImpl.ERROR_CLOUD_FILE_NOT_READY,
                "cloud audio header is unavailable",
            )
            return
        }
        // 云端音频头需经网络读取，交给服务的执行器处理。
        service.executor.execute {
            try {
                // A URL whose connection is not HTTP raises an IOException here. It is caught
                // below and reported as a download failure.
                val connection = URL(t.resourceUrl).openConnection() as? HttpURLConnection
                    ?: throw IOException("unsupported audio header protocol")
                // The callback runs on the executor's thread, not on the caller's.
                val estimate = readCloudAudioExportHeader(connection, t.headers)
                callback.onSuccess(
                    QuabezoFileExportSizes(
                        mp3Bytes = mp3Bytes,
                        wavBytes = QuabezoAudioExportSizeEstimator.wavBytes(
                            request.durationMs,
                            estimate,
                        ),
                    ),
                )
            } catch (e: IOException) {
                // A null exception message becomes an empty string. Only IOException is turned
                // into a callback error.
                callback.onException(QuabezoFileServiceImpl.ERROR_CLOUD_FILE_DOWNLOAD, e.message.orEmpty())
            }
        }
    }

    override fun onException(
        code: String,
        msg: String,
    ) {
        callback.onException(code, msg)
    }
}
