/*
 * Estimates the byte size of an exported audio file. The MP3 size comes from a fixed bit rate. The
 * WAV size comes from channel count and sample rate, which are read from the Opus identification
 * header in the first Ogg page of the leading header bytes, then turned into 16-bit PCM size plus
 * a 44-byte WAV header. Any unrecognised layout, unsupported format or overflow gives 0.
 */
package com.obtaren.qwnote.quabezo.file

internal object QuabezoAudioExportSizeEstimator {
    /**
     * This is the buffer size in readAudioExportHeader, and it matches the "bytes=0-511" range
     * requested over HTTP.
     */
    const val HEADER_BYTES = 512

    /**
     * A WAV estimate is nonzero only for these input sample rates.
     */
    private val sampleRates = setOf(8_000L, 12_000L, 16_000L, 24_000L, 48_000L)

    // 16 bytes per millisecond (128 kbps).
    fun mp3Bytes(durationMs: Long): Long {
        // Non-positive durations, and durations whose product with 16 would overflow a Long, give
        // 0.
        if (durationMs <= 0L || durationMs > Long.MAX_VALUE / 16L) {
            return 0L
        }
        // For example, 60,000 ms gives 960,000 bytes.
        return 16L * durationMs
    }

    fun wavBytes(durationMs: Long, header: ByteArray): Long {
        var offset = 0
        // An 80-byte prefix may precede the Ogg stream.
        if (header.matchesAt(0, "BABA") && header.matchesAt(8, "DTYJ")) {
            offset += 80
        }
        // The fixed Ogg page header is 27 bytes, with the version byte at offset 4 (required to be
        // 0) and the segment count at offset 26.
        if (!header.matchesAt(offset, "OggS") || header.size < offset + 27 || header[offset + 4] != 0.toByte()) {
            return 0L
        }

        val segmentCount = header[offset + 26].toUByte()
        // The segment table follows the fixed header, and the first packet's payload starts right
        // after the table.
        val payloadOffset = offset + 27 + segmentCount.toInt()
        if (segmentCount.toInt() == 0 || payloadOffset > header.size) {
            return 0L
        }

        var payloadSize = 0
        var hasFinalSegment = false
        // Lacing values are summed until one is below 255, which ends the first packet. A table of
        // [255, 4] gives a 259-byte packet.
        for (index in 0 until segmentCount.toInt()) {
            val segment = header[offset + 27 + index].toUByte()
            payloadSize += segment.toInt()
            if (segment < 255u) {
                hasFinalSegment = true
                break
            }
        }
        // An OpusHead packet needs at least 19 bytes. The channel count is at byte 9 and the input
        // sample rate at bytes 12 to 15.
        if (!hasFinalSegment || payloadSize < 19 || payloadOffset + payloadSize > header.size ||
            !header.matchesAt(payloadOffset, "OpusHead")
        ) {
            return 0L
        }

        val channels = header[payloadOffset + 9].toUByte().toInt()
        // Little-endian 32-bit input sample rate.
        var sampleRate = 0L
        for (index in 0..3) {
            sampleRate = sampleRate or (header[payloadOffset + 12 + index].toUByte().toLong() shl (index * 8))
        }
        // Only mono or stereo qualifies.
        if (sampleRate in sampleRates && channels in 1 until 3) {
            return wavBytes(durationMs, sampleRate.toInt(), channels)
        }
        return 0L
    }

    /**
     * Each second holds sampleRate × channels × 2 bytes. At 16,000 Hz mono over 1,500 ms this
     * gives 32,000 × 1,500 / 1,000 + 44 = 48,044 bytes.
     */
    internal fun wavBytes(durationMs: Long, sampleRate: Int, channels: Int): Long {
        if (durationMs <= 0L || sampleRate <= 0 || channels <= 0) {
            return 0L
        }
        val bytesPerSecond = sampleRate.toLong() * channels * 2L
        // The check keeps durationMs × bytesPerSecond + 44 within Long range, so the
        // multiplication below cannot overflow.
        if (durationMs > (Long.MAX_VALUE - 44L) / bytesPerSecond) {
            return 0L
        }
        return durationMs * bytesPerSecond / 1_000L + 44L
    }

    /**
     * Each character's code is compared as a byte. A range past the array end returns false
     * instead of throwing.
     */
    private fun ByteArray.matchesAt(offset: Int, value: String): Boolean {
        if (offset < 0 || size < offset + value.length) {
            return false
        }
        return value.indices.all { index -> this[offset + index] == value[index].code.toByte() }
    }
}
