/*
 * Buffers PCM from the writer into fixed 640-byte frames and hands them to the call audio
 * transport one frame per 20 ms tick on a background scheduler thread. open() must succeed first:
 * it opens a stream, routes remote input, and only then starts the tick that runs drainQueue. The
 * writer thread and the tick thread share the queue, partial frame and flags, always under this
 * object's monitor. A queue overflow or a negative send result sets a sticky failed flag that
 * stops both writing and draining, but only a send failure reports through onFailure.
 */
package com.obtaren.qwnote.quabezo.realtime

import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import com.obtaren.qwnote.paas.record.RealtimeVoicePcmOutput
import java.io.Closeable
import java.util.ArrayDeque
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import app.quabezo.AudioTransportImpl

/**
 * Queues PCM in 640-byte frames and sends one frame every 20 ms to the call audio transport.
 */
internal class QuabezoCallBroadcastOutput(
    private val onFailure: (Int) -> Unit,
    private val transport: QuabezoCallAudioTransport = AudioTransportImpl(),
    private val schedule: (Runnable) -> Closeable = Companion::scheduleFrames
) : RealtimeVoicePcmOutput {
    /**
     * Completed frames, oldest first; write keeps the count at or below MAX_QUEUED_FRAMES.
     */
    private val frameQueue = ArrayDeque<ByteArray>()
    /**
     * Each full buffer is queued as is and replaced by a fresh array, so a queued frame is never
     * overwritten.
     */
    private var frameBuffer = ByteArray(FRAME_BYTES)
    private var partialBytes = 0
    /**
     * Negative means not opened, open failed, or closed; write and drainQueue refuse to act while
     * it is negative.
     */
    private var streamId = -1L
    /**
     * Lets close call restoreInput only when selectRemoteInput actually ran.
     */
    private var inputRouted = false
    private var closed = false
    /**
     * No shown method clears this, so after one failure this instance stays unusable.
     */
    private var failed = false
    private var frameTask: Closeable? = null
    /**
     * This and the following counters feed logEvent only.
     */
    private var writtenBytes = 0L
    private var sendCount = 0L
    private var nativeAcceptedBytes = 0L
    private var lastSendResult: Int? = null
    private var lastLogNanos: Long? = null

    @Synchronized
    override fun open(): Boolean {
        if (closed) return false
        // A second open after success neither opens another stream nor schedules another tick.
        if (streamId >= 0L) return true
        streamId = transport.open()
        QuabezoTraceUtils.i(TAG, "open speaker downlink stream=", streamId)
        // streamId stays negative here, so a later open call retries transport.open.
        if (streamId < 0L) return false
        transport.selectRemoteInput()
        inputRouted = true
        frameTask = schedule(Runnable { drainQueue() })
        return true
    }

    @Synchronized
    override fun write(pcm: ByteArray): Boolean {
        // Odd byte counts are rejected so byte pairs never straddle a frame boundary.
        if (closed || failed || streamId < 0L || pcm.size % 2 != 0) return false
        val newTotal = partialBytes + pcm.size
        // Example: partialBytes 600 plus a 100-byte write gives 700, so one new frame and 60 bytes
        // left over.
        val newFrames = newTotal / FRAME_BYTES
        // Checked before any copy, so a rejected write adds nothing to the queue or partial frame.
        if (frameQueue.size + newFrames > MAX_QUEUED_FRAMES) {
            failed = true
            QuabezoTraceUtils.w(TAG, "PCM queue overflow frames=", frameQueue.size, " bytes=", pcm.size)
            return false
        }
        var offset = 0
        while (offset < pcm.size) {
            // Takes whichever is smaller, the room left in the current frame or the input not yet
            // copied.
            val count = minOf(FRAME_BYTES - partialBytes, pcm.size - offset)
            pcm.copyInto(frameBuffer, partialBytes, offset, offset + count)
            partialBytes += count
            offset += count
            if (partialBytes == FRAME_BYTES) {
                frameQueue.addLast(frameBuffer)
                frameBuffer = ByteArray(FRAME_BYTES)
                partialBytes = 0
            }
        }
        writtenBytes += pcm.size
        return true
    }

    /**
     * Teardown runs under the lock, but the scheduler is stopped after leaving it, so stopping
     * never waits while this monitor is held.
     */
    override fun close() {
        val task = synchronized(this) {
            if (closed) return
            closed = true
            // Forced log before the queue is cleared, so it records what was still pending.
            logEvent("close", true)
            frameQueue.clear()
            partialBytes = 0
            QuabezoTraceUtils.i(TAG, "close speaker downlink stream=", streamId)
            val id = streamId
            if (id >= 0L) transport.close(id)
            streamId = -1L
            if (inputRouted) transport.restoreInput()
            inputRouted = false
            // frameTask is taken and nulled together so only one close path stops the scheduler.
            frameTask.also { frameTask = null }
        }
        task?.close()
    }

    /**
     * One frame per tick: 640 bytes every 20 ms is 32,000 bytes per second; the partial frame is
     * never sent.
     */
    private fun drainQueue() {
        val failureCode = synchronized(this) {
            if (closed || failed || streamId < 0L) return
            val frame = frameQueue.pollFirst()
            if (frame == null) {
                // An empty queue is logged at most once per log interval.
                logEvent("idle", false)
                return
            }
            // The send runs under the lock, so write and close wait until it returns.
            val result = transport.send(streamId, frame)
            sendCount++
            lastSendResult = result
            if (result >= 0) {
                nativeAcceptedBytes += frame.size.toLong()
            } else {
                // The frame is dropped and every later tick returns early at the check above.
                failed = true
            }
            // The first send and every failure are always logged; other sends are rate-limited.
            logEvent("send", sendCount == 1L || result < 0)
            result.takeIf { it < 0 }
        }
        // onFailure runs after the lock is released, with the negative transport code.
        if (failureCode != null) {
            QuabezoTraceUtils.w(TAG, "PCM send failed code=", failureCode)
            onFailure(failureCode)
        }
    }

    /**
     * Called with the monitor held; unforced events within 3 s of the last log are skipped, and
     * any logged event restarts that interval.
     */
    private fun logEvent(event: String, force: Boolean) {
        val now = System.nanoTime()
        val previous = lastLogNanos
        if (!force && previous != null && now - previous < LOG_INTERVAL_NANOS) return
        lastLogNanos = now
        QuabezoTraceUtils.i(
            TAG,
            "PCM event=",
            event,
            " stream=",
            streamId,
            " writtenBytes=",
            writtenBytes,
            " sendCount=",
            sendCount,
            " nativeAcceptedBytes=",
            nativeAcceptedBytes,
            " lastSendResult=",
            lastSendResult,
            " queuedFrames=",
            frameQueue.size,
            " partialBytes=",
            partialBytes,
            " closed=",
            closed,
            " failed=",
            failed
        )
    }

    companion object {
        const val FRAME_BYTES: Int = 640
        /**
         * At one frame per 20 ms tick, 60 frames is 1.2 s of queued audio.
         */
        const val MAX_QUEUED_FRAMES: Int = 60
        const val TAG = "GlassesCallTts"
        const val LOG_INTERVAL_NANOS = 3_000_000_000L

        /**
         * A single daemon thread runs the task at once and then at a fixed 20 ms rate; closing the
         * result calls shutdownNow, which interrupts a running tick.
         */
        fun scheduleFrames(task: Runnable): Closeable {
            val executor = Executors.newSingleThreadScheduledExecutor { runnable ->
                Thread(runnable, TAG).apply { isDaemon = true }
            }
            executor.scheduleAtFixedRate(task, 0L, 20L, TimeUnit.MILLISECONDS)
            return Closeable { executor.shutdownNow() }
        }
    }
}
