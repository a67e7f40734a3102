/*
 * Plays two mono PCM16 streams as the left and right channels of one 48 kHz stereo AudioTrack.
 * Callers push bytes per channel through write into per-channel ring buffers, and a thread started
 * by start interleaves them into 10 ms frames written with blocking writes. start, stop and the
 * loop's cleanup share one lock and the volatile running flag. The loop releases the track on
 * exit, so start succeeds again only after that.
 */
package com.obtaren.qwnote.paas.record

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack

/**
 * Receives a negative AudioTrack error code when a write fails while playback is still running.
 */
internal class StereoPcmPlayer(
    private val onWriteFailure: (Int) -> Unit
) {
    private var audioTrack: AudioTrack? = null
    private val lock = Any()

    /**
     * Read without the lock by write and the play loop, so volatile makes stop visible to them at
     * once.
     */
    @Volatile
    private var running = false
    /**
     * 24,000 samples per channel is half a second at 48 kHz; older samples are overwritten beyond
     * that.
     */
    private val buffers = PcmBuffers(24_000)

    enum class Channel {
        LEFT,
        RIGHT
    }

    fun start(): Boolean {
        synchronized(lock) {
            // Throws IllegalStateException if a track is still held, including while a stopped
            // loop has not yet released it.
            check(audioTrack == null)
            val format = AudioFormat.Builder()
                .setSampleRate(SAMPLE_RATE)
                .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .build()
            val minBytes = AudioTrack.getMinBufferSize(
                SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT
            )
            if (minBytes <= 0) return false
            val player = try {
                // The buffer is at least 240 * 4 * 6 = 5,760 bytes, which is 1,440 stereo frames
                // or 30 ms at 48 kHz.
                AudioTrack(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build(),
                    format,
                    maxOf(minBytes, 240 * 4 * 6),
                    AudioTrack.MODE_STREAM,
                    AudioManager.AUDIO_SESSION_ID_GENERATE
                )
            } catch (_: IllegalArgumentException) {
                return false
            }
            if (player.state != AudioTrack.STATE_INITIALIZED) {
                player.release()
                return false
            }
            try {
                player.play()
            } catch (_: IllegalStateException) {
                player.release()
                return false
            }
            audioTrack = player
            running = true
            Thread({ playLoop(player) }, "QN-StereoPcm").start()
            return true
        }
    }

    /**
     * Pause and flush drop queued audio; the play loop sees running as false and releases the
     * track in its finally block.
     */
    fun stop() {
        synchronized(lock) {
            running = false
            audioTrack?.run {
                pause()
                flush()
            }
            buffers.clear()
        }
    }

    fun write(channel: Channel, pcm: ByteArray) {
        // Data arriving before start or after stop is discarded rather than buffered.
        if (!running) return
        buffers.write(channel, pcm)
    }

    private fun playLoop(player: AudioTrack) {
        // 10 ms of 48 kHz stereo PCM16
        val frame = ByteArray(1920)
        var errorCode = 0
        try {
            while (running) {
                // Missing samples read as zero, so an underrun writes silence and keeps the track
                // fed.
                buffers.read(frame)
                var offset = 0
                while (running && offset < frame.size) {
                    val written = player.write(frame, offset, frame.size - offset, AudioTrack.WRITE_BLOCKING)
                    // A zero or negative result while running becomes a failure code, with 0
                    // mapped to AudioTrack.ERROR; after stop it is treated as a normal exit.
                    if (written <= 0) {
                        errorCode = if (running) {
                            written.takeIf { it != 0 } ?: AudioTrack.ERROR
                        } else {
                            0
                        }
                        return
                    }
                    offset += written
                }
            }
        } finally {
            synchronized(lock) {
                running = false
                player.release()
                audioTrack = null
                buffers.clear()
            }
            // The failure callback runs outside the lock, after cleanup.
            if (errorCode < 0) onWriteFailure(errorCode)
        }
    }

    private class PcmBuffers(capacitySamples: Int) {
        private val left = ShortRingBuffer(capacitySamples)
        private val right = ShortRingBuffer(capacitySamples)

        @Synchronized
        fun clear() {
            left.clear()
            right.clear()
        }

        @Synchronized
        fun write(channel: Channel, pcm: ByteArray) {
            require(pcm.size % 2 == 0) { "PCM16 requires complete samples" }
            var offset = 0
            while (offset < pcm.size) {
                // Little-endian decode: the bytes 0x34, 0x12 give the sample 0x1234.
                val sample = (pcm[offset].toInt() and 0xFF) or
                    ((pcm[offset + 1].toInt() and 0xFF) shl 8)
                val buffer = if (channel == Channel.LEFT) left else right
                buffer.push(sample.toShort())
                offset += 2
            }
        }

        @Synchronized
        fun read(frame: ByteArray) {
            require(frame.size % 4 == 0) { "stereo PCM16 requires complete frames" }
            var offset = 0
            while (offset < frame.size) {
                // Each 4-byte frame holds the left sample then the right, both low byte first.
                val leftSample = left.shift().toInt()
                frame[offset] = leftSample.toByte()
                frame[offset + 1] = (leftSample shr 8).toByte()
                val rightSample = right.shift().toInt()
                offset += 2
                frame[offset] = rightSample.toByte()
                frame[offset + 1] = (rightSample shr 8).toByte()
                offset += 2
            }
        }
    }

    /**
     * A fixed-size FIFO of samples that overwrites its oldest entry when full; it is used only
     * under the PcmBuffers lock.
     */
    private class ShortRingBuffer(capacity: Int) {
        private val samples = ShortArray(capacity)
        private var head = 0
        private var count = 0

        fun clear() {
            head = 0
            count = 0
        }

        fun push(sample: Short) {
            // When full, drop the oldest sample: with capacity 3 holding a, b, c from head 0,
            // pushing d moves head to 1 and stores d at index 0, leaving b, c, d.
            if (count == samples.size && count != 0) {
                head = (head + 1) % samples.size
                count -= 1
            }
            samples[(head + count) % samples.size] = sample
            count += 1
        }

        fun shift(): Short {
            if (count == 0) return 0
            val sample = samples[head]
            head = (head + 1) % samples.size
            count -= 1
            return sample
        }
    }

    companion object {
        const val SAMPLE_RATE = 48_000
    }
}
