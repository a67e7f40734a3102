/*
 * Computes the playback length of an Ogg Opus file by walking its page headers without decoding
 * any audio. readDurationMs wraps the parser so that any IOException, including reading past the
 * end, yields 0. The parser reads the pages in order. It keeps the pre-skip from the first page
 * that starts with an OpusHead packet and the granule of the latest page that carries one. It
 * turns their difference into milliseconds only after reaching the end cleanly.
 */
package com.obtaren.qwnote.paas.mock

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

/**
 * 从 mock opus（Ogg 容器）文件解析音频时长。
 *
 * Opus 在 Ogg 容器里以固定采样率 48000 Hz 编码，
 * 所以时长 = (最后一页 granule position - pre-skip) / 48000 * 1000 (ms)。
 *
 * 顺序读取 Ogg 页头，不解码音频，无需第三方依赖。
 */
object MockAudioDurationReader {

    private const val OGG_PAGE_HEADER_SIZE = 27
    private const val GRANULE_POS_OFFSET = 6
    private const val MAGIC_OFFSET = 0
    private val OGG_MAGIC = byteArrayOf(0x4f, 0x67, 0x67, 0x53) // "OggS"
    private val OPUS_HEAD_MAGIC = "OpusHead".toByteArray(Charsets.US_ASCII)

    /**
     * 返回文件音频时长（毫秒），读取失败或非 opus 返回 0L。
     */
    fun readDurationMs(file: File): Long = try {
        parseOpusDuration(file)
    } catch (e: IOException) {
        0L
    }

    private fun parseOpusDuration(file: File): Long {
        if (!file.isFile || file.length() < OGG_PAGE_HEADER_SIZE) return 0L

        RandomAccessFile(file, "r").use { raf ->
            val header = ByteArray(OGG_PAGE_HEADER_SIZE)
            // Starting at -1 means a file with no usable granule fails the lastGranule > preSkip
            // check and yields 0.
            var lastGranule: Long = -1L
            var preSkip = 0L
            var opusHeadFound = false

            while (true) {
                // The end counts as reached once fewer than a full header's bytes remain; a bad
                // magic or a truncated page instead breaks out to the final return 0.
                if (raf.filePointer + OGG_PAGE_HEADER_SIZE > raf.length()) {
                    // 只有完整读到文件末尾时才计算时长
                    if (opusHeadFound && lastGranule > preSkip) {
                        val effective = lastGranule - preSkip
                        // Whole seconds and the remainder are converted separately, so effective
                        // is never multiplied by 1000 in one piece; for example 120000 gives
                        // 2*1000 + 24000*1000/48000 = 2500 ms.
                        return (effective / 48_000L) * 1_000L + ((effective % 48_000L) * 1_000L / 48_000L)
                    }
                    break
                }
                raf.readFully(header)
                if (!isOggHeader(header)) break

                // granule position (-1 表示该页没有结束的包，忽略)
                val granule = (0..7).fold(0L) { acc, i ->
                    acc or ((header[GRANULE_POS_OFFSET + i].toLong() and 0xFF) shl (i * 8))
                }
                // The little-endian value is read as signed, so -1, or any value with the top bit
                // set, is ignored.
                if (granule >= 0) lastGranule = granule

                val segTableLen = header[OGG_PAGE_HEADER_SIZE - 1].toInt() and 0xFF

                val segTable = ByteArray(segTableLen)
                raf.readFully(segTable)

                var segSum = 0
                for (i in segTable.indices) segSum += segTable[i].toInt() and 0xFF
                if (raf.filePointer + segSum > raf.length()) break

                // 在找到 OpusHead 之前检查页面内的 opus header，读取 pre-skip。
                if (!opusHeadFound && segSum >= 12) {
                    val peek = ByteArray(segSum.coerceAtMost(19))
                    raf.readFully(peek)
                    if (isOpusHeadPacket(peek)) {
                        preSkip = ((peek[10].toInt() and 0xFF) or
                                ((peek[11].toInt() and 0xFF) shl 8)).toLong()
                        opusHeadFound = true
                    }
                    // 跳过剩余页数据
                    val remainingSeg = segSum - peek.size
                    raf.seek(raf.filePointer + remainingSeg)
                } else {
                    raf.seek(raf.filePointer + segSum)
                }
            }

            return 0L
        }
    }

    private fun isOggHeader(header: ByteArray): Boolean {
        if (header.size < OGG_MAGIC.size) return false
        for (i in OGG_MAGIC.indices) {
            if (header[MAGIC_OFFSET + i] != OGG_MAGIC[i]) return false
        }
        return true
    }

    private fun isOpusHeadPacket(packet: ByteArray): Boolean {
        if (packet.size < OPUS_HEAD_MAGIC.size) return false
        for (i in OPUS_HEAD_MAGIC.indices) {
            if (packet[i] != OPUS_HEAD_MAGIC[i]) return false
        }
        return true
    }
}
