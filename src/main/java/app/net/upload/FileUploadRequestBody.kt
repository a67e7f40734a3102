/*
 * Streams a file as an octet-stream request body in 64 KiB chunks, and reports progress as whole
 * percentages only when the value changes.
 */
package app.net.upload

import java.io.File
import java.io.FileInputStream
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

/** A RequestBody that streams a file and invokes [progressCallback] with 0..100 as bytes are read. */
internal class FileUploadRequestBody(
    private val file: File,
    private val progressCallback: (percent: Int) -> Unit,
) : RequestBody() {
    override fun contentType(): MediaType? = MediaType.parse("application/octet-stream")

    override fun contentLength(): Long = file.length()

    override fun writeTo(sink: BufferedSink) {
        val length = file.length()
        var readBytes = 0L
        val buffer = ByteArray(64 * 1024)
        // Starting at -1 makes the first chunk always report, even when it rounds down to 0.
        var lastNotifiedPercent = -1
        FileInputStream(file).use { input ->
            while (true) {
                val read = input.read(buffer)
                if (read < 0) {
                    break
                }
                sink.write(buffer, 0, read)
                readBytes += read
                // For example, a 200000-byte file after one 65536-byte chunk gives 32, because the
                // division floors. coerceIn caps the value at 100 if more bytes arrive than the
                // length read earlier.
                val percent = if (length == 0L) {
                    100
                } else {
                    ((readBytes * 100) / length).toInt().coerceIn(0, 100)
                }
                if (percent != lastNotifiedPercent) {
                    lastNotifiedPercent = percent
                    progressCallback(percent)
                }
            }
        }
        // An empty file never reaches the reporting branch because its first read returns -1, so
        // 100 is sent here.
        if (length == 0L) {
            progressCallback(100)
        }
    }
}
