/*
 * Collects up to HEADER_BYTES leading bytes of an audio file, either from a stream or over HTTP
 * with a Range request. The result feeds the header-parsing wavBytes overload.
 */
package com.obtaren.qwnote.quabezo.file

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection

internal fun readAudioExportHeader(input: InputStream): ByteArray {
    val header = ByteArray(QuabezoAudioExportSizeEstimator.HEADER_BYTES)
    var offset = 0
    while (offset < header.size) {
        // Reads repeat until the buffer is full or the stream ends, because one read may return
        // fewer bytes than asked.
        val read = input.read(header, offset, header.size - offset)
        if (read < 0) {
            break
        }
        // A zero-length read would make no progress. A single-byte read either advances the offset
        // or detects the end of the stream, so the loop cannot spin forever.
        if (read == 0) {
            val next = input.read()
            if (next < 0) {
                break
            }
            header[offset] = next.toByte()
            offset++
            continue
        }
        offset += read
    }
    // A short stream yields a shorter array. The estimator's size checks then reject a truncated
    // header.
    return header.copyOf(offset)
}

internal fun readCloudAudioExportHeader(
    connection: HttpURLConnection,
    headers: Map<String, String>,
): ByteArray {
    try {
        connection.requestMethod = "GET"
        connection.connectTimeout = 5_000
        connection.readTimeout = 5_000
        for ((name, value) in headers) {
            connection.setRequestProperty(name, value)
        }
        // Caller headers are set first, so this Range value replaces any Range they carry.
        connection.setRequestProperty("Range", "bytes=0-511")
        val responseCode = connection.responseCode
        // A 200 response is accepted, and only its first 512 bytes are read. A 206 response is
        // accepted only if the returned range starts at byte 0.
        if (responseCode != 200) {
            if (responseCode != 206) {
                throw IOException("audio header http ${connection.responseCode}")
            }
            if (connection.getHeaderField("Content-Range")?.startsWith("bytes 0-") != true) {
                throw IOException("unexpected audio header range")
            }
        }
        return connection.inputStream.use { stream -> readAudioExportHeader(stream) }
    } finally {
        // Disconnect runs on success and on every thrown IOException.
        connection.disconnect()
    }
}
