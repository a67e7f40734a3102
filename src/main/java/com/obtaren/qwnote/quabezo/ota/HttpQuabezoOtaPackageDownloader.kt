/*
 * Downloads an OTA package over HTTP on its own thread into a ".part" file beside the destination,
 * then renames it into place, reporting progress, success or failure to the listener from that
 * thread. A new download cancels the running one and waits for its thread to end before starting.
 * cancel interrupts the thread and disconnects the open connection.
 */
package com.obtaren.qwnote.quabezo.ota

import com.obtaren.qwnote.quabezo.file.QuabezoFileServiceImpl
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

internal class HttpQuabezoOtaPackageDownloader : QuabezoOtaPackageDownloader {
    @Volatile
    private var current: Thread? = null

    @Volatile
    private var activeConnection: HttpURLConnection? = null

    override fun download(url: String, destination: File, listener: QuabezoOtaDownloadListener) {
        val previous = current
        cancel()
        current = Thread({
            val temp = File(destination.path + ".part")
            try {
                // Waiting here means the old download has stopped touching files before this one
                // starts; an interrupt during the wait lands in the InterruptedException branch.
                previous?.join()
                destination.parentFile?.mkdirs()
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = QuabezoFileServiceImpl.CLOUD_DOWNLOAD_TIMEOUT_MS
                connection.readTimeout = QuabezoFileServiceImpl.CLOUD_DOWNLOAD_TIMEOUT_MS
                activeConnection = connection
                try {
                    if (connection.responseCode !in 200..299) throw IOException("http ${connection.responseCode}")
                    val total = connection.contentLengthLong
                    var done = 0L
                    var lastPercent = -1
                    connection.inputStream.use { input ->
                        temp.outputStream().use { output ->
                            val buffer = ByteArray(16 * 1024)
                            while (true) {
                                if (Thread.currentThread().isInterrupted) throw IOException("cancelled")
                                val read = input.read(buffer)
                                if (read < 0) break
                                output.write(buffer, 0, read)
                                done += read
                                // With an unknown length (-1) the percent stays 0; otherwise 16384
                                // of 200000 bytes gives 8, and only a changed value is reported.
                                val percent = if (total > 0) (done * 100 / total).toInt() else 0
                                if (percent != lastPercent) {
                                    lastPercent = percent
                                    listener.onProgress(percent)
                                }
                            }
                        }
                    }
                } finally {
                    connection.disconnect()
                }
                // Removing the old file first lets renameTo put the new package in its place.
                destination.delete()
                if (!temp.renameTo(destination)) throw IOException("cannot move package to $destination")
                listener.onSuccess(destination)
            } catch (e: IOException) {
                temp.delete()
                listener.onFailure(e.message ?: "download failed")
            } catch (e: InterruptedException) {
                listener.onFailure("cancelled")
            }
        }, "quabezo-ota-download").also { it.start() }
    }

    override fun cancel() {
        current?.interrupt()
        // Disconnecting ends a read blocked on the socket, which an interrupt alone does not.
        activeConnection?.disconnect()
    }
}
