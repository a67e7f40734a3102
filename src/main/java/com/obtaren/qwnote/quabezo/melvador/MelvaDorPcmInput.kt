/*
 * Buffers 16-bit mono PCM pushed by a producer and reduces it to the target rate by averaging each
 * group of source samples into one output sample. Bytes that do not fill a whole group carry over
 * to the next push. Output goes into a bounded queue of chunks that drops the oldest audio when
 * full. A consumer reads with pull, which waits briefly when the queue is empty and returns
 * silence while the stream is open. All state is guarded by one lock, and notifyAll wakes both
 * pull and awaitDrained. finish stops input but lets queued audio drain, while cancel discards it.
 */
package com.obtaren.qwnote.quabezo.melvador

import com.obtaren.qwnote.quabezo.record.RecordStreamFormat
import java.util.ArrayDeque

/**
 * 行为：缓冲 16-bit mono PCM，并按整数倍降采样到目标采样率。
 */
internal class MelvaDorPcmInput(
    private val targetSampleRate: Int = TARGET_SAMPLE_RATE,
    maxBufferedDurationMs: Int = MAX_BUFFERED_DURATION_MS
) {
    private val lock = Object()
    private val chunks = ArrayDeque<ByteArray>()
    /**
     * Capacity in bytes; with the defaults 16000 * 2 * 2000 / 1000 = 64000 bytes, which is two
     * seconds of target audio.
     */
    private val maxBufferedBytes =
        targetSampleRate * PCM_BYTES_PER_SAMPLE * maxBufferedDurationMs / MILLISECONDS_PER_SECOND
    private var bufferedBytes = 0
    /**
     * Read position inside the head chunk; bufferedBytes counts only bytes not yet read, so the
     * head chunk contributes its size minus this offset.
     */
    private var readOffset = 0
    /**
     * Zero means not yet fixed; the first accepted push sets it, and later pushes at a different
     * rate are rejected.
     */
    private var sourceSampleRate = 0
    /**
     * Tail bytes from the last push that did not fill a whole averaging group; they are prepended
     * to the next push.
     */
    private var remainder = ByteArray(0)
    private var closed = false

    /**
     * Counts every byte trimmed or evicted because the buffer was full; cancel does not reset it.
     */
    var droppedBytes: Long = 0L
        private set

    fun push(pcm: ByteArray, len: Int, format: RecordStreamFormat): Boolean {
        // Only integer factors are accepted: 48000 gives factor 3, while 44100 leaves 44100 %
        // 16000 = 12100 and is rejected with false.
        if (
            !format.codec.equals(PCM_CODEC, ignoreCase = true) ||
            format.channels != MONO_CHANNELS ||
            format.bits != PCM_BITS_PER_SAMPLE ||
            format.sampleRate < targetSampleRate ||
            format.sampleRate % targetSampleRate != 0
        ) {
            return false
        }
        // A negative length clamps to 0 and returns true without touching any state.
        val safeLen = len.coerceIn(0, pcm.size)
        if (safeLen == 0) {
            return true
        }
        // These returns sit inside an inline synchronized block, so they return from push itself.
        val resampled = synchronized(lock) {
            if (closed) {
                return false
            }
            if (sourceSampleRate == 0) {
                sourceSampleRate = format.sampleRate
            } else if (sourceSampleRate != format.sampleRate) {
                return false
            }
            resample(pcm, safeLen, format.sampleRate)
        }
        if (resampled.isEmpty()) {
            return true
        }
        // The lock is taken again and closed is checked again, because cancel or finish may have
        // run between the two blocks.
        synchronized(lock) {
            if (closed) {
                return false
            }
            enqueue(resampled)
            // Wakes a pull that is waiting on an empty buffer.
            lock.notifyAll()
            return true
        }
    }

    private fun enqueue(data: ByteArray) {
        var bytes = data
        // A single chunk larger than capacity keeps only its newest maxBufferedBytes bytes and
        // counts the rest as dropped.
        if (bytes.size > maxBufferedBytes) {
            droppedBytes += (bytes.size - maxBufferedBytes).toLong()
            bytes = bytes.copyOfRange(bytes.size - maxBufferedBytes, bytes.size)
        }
        // Evicts whole chunks from the oldest end until the new chunk fits, counting only their
        // unread bytes. For example, with 60000 buffered and 8000 arriving, chunks go until at
        // most 56000 remain. readOffset resets because the new head has not been read.
        while (bufferedBytes + bytes.size > maxBufferedBytes && chunks.isNotEmpty()) {
            val first = chunks.removeFirst()
            val active = first.size - readOffset
            bufferedBytes -= active
            droppedBytes += active.toLong()
            readOffset = 0
        }
        chunks.addLast(bytes)
        bufferedBytes += bytes.size
    }

    private fun resample(data: ByteArray, len: Int, sourceRate: Int): ByteArray {
        val factor = sourceRate / targetSampleRate
        val merged = ByteArray(remainder.size + len)
        remainder.copyInto(merged, 0)
        data.copyInto(merged, remainder.size, 0, len)

        // With factor 3 a group is 6 bytes; 1000 merged bytes give 166 output samples and leave 4
        // bytes in remainder.
        val frameBytes = PCM_BYTES_PER_SAMPLE * factor
        val outputFrames = merged.size / frameBytes
        remainder = merged.copyOfRange(outputFrames * frameBytes, merged.size)
        if (outputFrames == 0) {
            return ByteArray(0)
        }

        val output = ByteArray(outputFrames * PCM_BYTES_PER_SAMPLE)
        var input = 0
        var target = 0
        repeat(outputFrames) {
            var total = 0L
            repeat(factor) {
                // Decodes a signed little-endian 16-bit sample.
                val sample = ((merged[input].toInt() and BYTE_MASK) or
                    (merged[input + 1].toInt() shl BITS_PER_BYTE)).toShort().toLong()
                total += sample
                input += PCM_BYTES_PER_SAMPLE
            }
            // Long division truncates toward zero, and the mean of 16-bit samples always fits back
            // into a Short.
            val average = (total / factor).toInt().toShort().toInt()
            output[target] = (average and BYTE_MASK).toByte()
            output[target + 1] = ((average shr BITS_PER_BYTE) and BYTE_MASK).toByte()
            target += PCM_BYTES_PER_SAMPLE
        }
        return output
    }

    fun awaitDrained(timeoutMs: Long) {
        // A negative timeout counts as zero, so the method returns at once if anything is still
        // buffered.
        val deadline = System.currentTimeMillis() + timeoutMs.coerceAtLeast(0L)
        synchronized(lock) {
            // Loops because pushes also notify without draining, and wait can wake early.
            while (bufferedBytes > 0) {
                val remaining = deadline - System.currentTimeMillis()
                if (remaining <= 0L) {
                    return
                }
                try {
                    lock.wait(remaining)
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                    return
                }
            }
        }
    }

    fun pull(buffer: ByteArray, len: Int): Int {
        val requested = len.coerceAtLeast(0).coerceAtMost(buffer.size)
        if (requested == 0) {
            return 0
        }
        synchronized(lock) {
            // Waits at most once for PULL_WAIT_MS; any notify or the timeout moves on to the
            // checks below.
            if (bufferedBytes == 0 && !closed) {
                try {
                    lock.wait(PULL_WAIT_MS)
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                    return 0
                }
            }
            // If still empty, a closed stream returns 0 to mark the end, and an open one returns
            // requested zero bytes of silence so the reader gets continuous audio.
            if (bufferedBytes == 0) {
                if (closed) {
                    return 0
                }
                buffer.fill(0, 0, requested)
                return requested
            }

            var written = 0
            // A single pull may span several chunks, and it removes each chunk once it has been
            // fully read.
            while (written < requested && chunks.isNotEmpty()) {
                val chunk = chunks.first()
                val available = chunk.size - readOffset
                val count = minOf(requested - written, available)
                chunk.copyInto(
                    destination = buffer,
                    destinationOffset = written,
                    startIndex = readOffset,
                    endIndex = readOffset + count
                )
                written += count
                readOffset += count
                bufferedBytes -= count
                if (readOffset == chunk.size) {
                    chunks.removeFirst()
                    readOffset = 0
                }
            }
            // Signals awaitDrained once everything queued has been consumed.
            if (bufferedBytes == 0) {
                lock.notifyAll()
            }
            return written
        }
    }

    /**
     * Drops all queued audio; after this, pull returns 0 and push returns false.
     */
    fun cancel() {
        synchronized(lock) {
            closed = true
            chunks.clear()
            bufferedBytes = 0
            readOffset = 0
            remainder = ByteArray(0)
            lock.notifyAll()
        }
    }

    /**
     * Keeps queued chunks so pull can drain them, but drops the partial group in remainder.
     */
    fun finish() {
        synchronized(lock) {
            closed = true
            remainder = ByteArray(0)
            lock.notifyAll()
        }
    }

    private companion object {
        private const val TARGET_SAMPLE_RATE = 16_000
        private const val MAX_BUFFERED_DURATION_MS = 2_000
        private const val MILLISECONDS_PER_SECOND = 1_000
        private const val PCM_BYTES_PER_SAMPLE = 2
        private const val PCM_BITS_PER_SAMPLE = 16
        private const val MONO_CHANNELS = 1
        private const val PCM_CODEC = "pcm"
        private const val PULL_WAIT_MS = 200L
        private const val BYTE_MASK = 0xff
        private const val BITS_PER_BYTE = 8
    }
}
