/*
 * Converts an audio file opened through QuabezoAudioTools into a PCM WAV file. convert opens the
 * source and takes the format from its attributes, falling back to defaults. It writes a
 * placeholder header, streams the SDK frames after it, then seeks back and rewrites the header
 * with the real data length. The header is built by the companion's writeWavHeader, using the
 * little-endian writers, and the SDK's audio file is closed in finally on every exit after a
 * successful open.
 */
package com.obtaren.qwnote.quabezo.voiceprint

import com.android.dingersdk.nativeInterface.AudioFileAttr
import com.android.dingersdk.nativeInterface.AudioFrameBuffer
import com.android.dingersdk.nativeInterface.QuabezoAudioTools
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

/**
 * 声纹入库前把 Quabezo SDK 读出的音频转成 PCM WAV；采样参数无效时回落到 16kHz 单声道 16-bit.
 */
internal class QuabezoVoicePrintWavConverter {

    /**
     * Returns false when the source cannot be opened or yields no audio bytes; output IO errors
     * propagate as IOException after the SDK file is closed.
     */
    @Throws(IOException::class)
    fun convert(sourcePath: String, outputFile: File): Boolean {
        val attrs = AudioFileAttr()
        if (!QuabezoAudioTools.openAudioFile(sourcePath, "", attrs)) {
            return false
        }

        val sampleRate = attrs.inputSampleRate.takeIf { it > 0 } ?: DEFAULT_SAMPLE_RATE
        val channels = attrs.channels.takeIf { it > 0 } ?: DEFAULT_CHANNELS
        // Only depths 8 and 16 are kept; anything else, e.g. 24 or 0, is recorded as 16 while the
        // frames are copied unchanged.
        val bitsPerSample = attrs.depthBit.takeIf { it == 8 || it == 16 } ?: DEFAULT_BITS_PER_SAMPLE

        outputFile.parentFile?.mkdirs()

        try {
            RandomAccessFile(outputFile, "").use { file ->
                file.setLength(0)
                // Writing the header first with length 0 reserves its bytes at the start so the
                // frames follow it; the later rewrite makes the same calls and so covers exactly
                // the same bytes.
                writeWavHeader(file, sampleRate, channels, bitsPerSample, dataLength = 0)

                val buffer = AudioFrameBuffer(ByteArray(BUFFER_SIZE), BUFFER_SIZE)
                var totalData = 0L
                while (QuabezoAudioTools.readAudioFrames(buffer) > 0) {
                    val len = buffer.dataLen
                    // A read that reports frames but an empty buffer ends the copy instead of
                    // looping forever.
                    if (len <= 0) break
                    file.write(buffer.buffer, 0, len)
                    totalData += buffer.dataLen
                }

                // 数据长度写完后回到开头补写正确的头
                file.seek(0)
                writeWavHeader(file, sampleRate, channels, bitsPerSample, totalData)
                return totalData > 0
            }
        } finally {
            // Runs even when writing throws, so the SDK's opened file is always released.
            QuabezoAudioTools.AudioFileClose()
        }
    }

    private companion object {
        const val BITS_PER_BYTE = 8
        const val DEFAULT_SAMPLE_RATE = 16000
        const val DEFAULT_CHANNELS = 1
        const val DEFAULT_BITS_PER_SAMPLE = 16
        const val BUFFER_SIZE = 8192
        const val PCM_FORMAT = 1
        const val PCM_FORMAT_CHUNK_SIZE = 16
        const val RIFF_HEADER_SIZE = 8L
        const val WAV_HEADER_SIZE = 44L

        fun writeWavHeader(
            file: RandomAccessFile,
            sampleRate: Int,
            channels: Int,
            bitsPerSample: Int,
            dataLength: Long,
        ) {
            // For the defaults, byteRate = 16000*1*16/8 = 32000 and blockAlign = 1*16/8 = 2.
            val byteRate = sampleRate * channels * bitsPerSample / BITS_PER_BYTE
            val blockAlign = channels * bitsPerSample / BITS_PER_BYTE
            // The RIFF size counts everything after its own 8-byte field, that is 36 header bytes
            // plus the data, so 32000 data bytes give 32036.
            val chunkSize = 36 + dataLength

            file.writeBytes("RIFF")
            file.writeLittleEndianInt(chunkSize.toInt())
            file.writeBytes("WAVE")
            file.writeBytes("")
            file.writeLittleEndianInt(PCM_FORMAT_CHUNK_SIZE)
            file.writeLittleEndianShort(PCM_FORMAT)
            file.writeLittleEndianShort(channels)
            file.writeLittleEndianInt(sampleRate)
            file.writeLittleEndianInt(byteRate)
            file.writeLittleEndianShort(blockAlign)
            file.writeLittleEndianShort(bitsPerSample)
            file.writeBytes("data")
            file.writeLittleEndianInt(dataLength.toInt())
        }
    }
}
