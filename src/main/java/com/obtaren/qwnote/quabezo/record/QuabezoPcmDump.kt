/*
 * Captures diagnostic copies of session PCM, native PCM, BLE notifications and events into a new
 * timestamped directory, one raw file plus a TSV index per stage. Producer threads call the offer
 * methods, which copy the bytes into a bounded queue under the object's lock. A daemon worker
 * started from the constructor drains that queue into four FrameWriters and periodically flushes
 * them. Recording stops for good on close, an invalid length, the byte cap or a full queue. The
 * worker then writes any frames already queued and publishes complete.txt, or writes failure.txt
 * on error.
 */
package com.obtaren.qwnote.quabezo.record

import com.obtaren.qwnote.framework.QNSwitchConfigs
import java.io.BufferedOutputStream
import java.io.BufferedWriter
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Diagnostic dump that writes received session PCM, native PCM, BLE input and events
 * to raw files, each with a TSV sidecar containing frame metadata.
 */
class QuabezoPcmDump private constructor(private val dumpDir: File) {

    private data class Frame(
        val stage: Stage,
        val epochMs: Long,
        val monotonicNs: Long,
        val bytes: ByteArray,
        val header: String,
        val state: String,
    )

    /**
     * Capacity of 512 frames; when a producer finds it full, the frame is dropped and recording
     * stops instead of blocking the caller.
     */
    private val queue = ArrayBlockingQueue<Frame>(512)

    @Volatile
    private var recording = true

    @Volatile
    private var stopReason = "closed"
    /**
     * Guarded by the monitor in record; each accepted frame adds its size estimate.
     */
    private var queuedBytes = 0L

    companion object {
        /**
         * Returns null when audio dumping is switched off. Characters outside letters, digits,
         * underscore and hyphen become underscores, so session "a/b c" gives a folder like
         * "<millis>_a_b_c".
         */
        fun create(filesDir: File, sessionId: String): QuabezoPcmDump? {
            if (!QNSwitchConfigs.enableDumpAudio()) return null
            return QuabezoPcmDump(
                File(
                    File(filesDir, "diagnostics/glasses_pcm"),
                    "${System.currentTimeMillis()}_${sessionId.replace(Regex("[^a-zA-Z0-9_-]"), "_")}",
                ),
            )
        }
    }

    /**
     * Opens the TSV first, then the binary file. A failure while opening the binary file or
     * writing the header closes whatever is already open before rethrowing.
     */
    private inner class FrameWriter(stage: Stage) : Closeable {
        val writer = BufferedWriter(
            OutputStreamWriter(FileOutputStream(File(dumpDir, stage.tsvName)), Charsets.UTF_8),
            8192,
        )
        val binaryStream = try {
            stage.fileName?.let {
                BufferedOutputStream(
                    FileOutputStream(File(dumpDir, it)),
                    8192,
                )
            }
        } catch (failure: IOException) {
            writer.close()
            throw failure
        }
        /**
         * Running byte offset into the binary file. Each TSV row's offset and length locate that
         * frame's bytes there; for EVENT it stays 0 because event frames are empty.
         */
        var offset = 0L
        private set
        var frames = 0L
        private set

        init {
            try {
                writer.write("epochMs\tmonotonicNs\toffset\tlength\theader\tstate\n")
            } catch (failure: IOException) {
                close()
                throw failure
            }
        }

        /**
         * Bytes go to the binary file and the row records the offset from before the increment.
         * For example, frames of 640 then 320 bytes produce rows at offsets 0 and 640, and the
         * final offset is 960.
         */
        fun writeFrame(frame: Frame) {
            binaryStream?.write(frame.bytes)
            writer.write(
                "${frame.epochMs}\t${frame.monotonicNs}\t$offset\t${frame.bytes.size}\t" +
                    "${frame.header.cell()}\t${frame.state.cell()}\n",
            )
            offset += frame.bytes.size
            frames++
        }

        override fun close() {
            try {
                // The finally block still closes the TSV writer if closing the binary stream
                // throws.
                binaryStream?.close()
            } finally {
                writer.close()
            }
        }
    }

    /**
     * A null fileName means the stage writes only TSV rows.
     */
    private enum class Stage(val fileName: String?, val tsvName: String) {
        SESSION_PCM("received.pcm", "frames.tsv"),
        NATIVE_PCM("native.pcm", "native-frames.tsv"),
        BLE_INPUT("ble-input.bin", "ble-input.tsv"),
        EVENT(null, "native-events.tsv"),
    }

    /**
     * Property initializers above run before this block, so the queue and flags already exist when
     * the worker starts. The daemon flag stops the thread from keeping the process alive.
     */
    init {
        val worker = Thread(::runDumpLoop, "glasses-pcm-dump").apply { isDaemon = true }
        worker.start()
    }

    private fun runDumpLoop() {
        try {
            // mkdirs returns false if the directory already exists, so each dump needs a fresh
            // timestamped path.
            if (!dumpDir.mkdirs()) throw IOException("Cannot create dump directory")
            val summary = FrameWriter(Stage.SESSION_PCM).use { sessionPcm ->
                FrameWriter(Stage.NATIVE_PCM).use { nativePcm ->
                    FrameWriter(Stage.BLE_INPUT).use { bleInput ->
                        FrameWriter(Stage.EVENT).use { events ->
                            val writers = mapOf(
                                Stage.SESSION_PCM to sessionPcm,
                                Stage.NATIVE_PCM to nativePcm,
                                Stage.BLE_INPUT to bleInput,
                                Stage.EVENT to events,
                            )
                            var lastFlushNs = 0L
                            // Keeps writing after close until frames queued before the stop have
                            // been drained.
                            while (recording || !queue.isEmpty()) {
                                val now = System.nanoTime()
                                // Flush all writers at most once per second
                                if (now - lastFlushNs >= TimeUnit.SECONDS.toNanos(1)) {
                                    writers.values.forEach {
                                        it.binaryStream?.flush()
                                        it.writer.flush()
                                    }
                                    lastFlushNs = now
                                }
                                // The 100 ms timeout makes the loop recheck the recording flag and
                                // the flush timer even when no frames arrive.
                                val frame = queue.poll(100, TimeUnit.MILLISECONDS) ?: continue
                                writers.getValue(frame.stage).writeFrame(frame)
                            }
                            "frames=${sessionPcm.frames}\nbytes=${sessionPcm.offset}" +
                                "\nnativeFrames=${nativePcm.frames}\nnativeBytes=${nativePcm.offset}" +
                                "\nbleNotifications=${bleInput.frames}\nbleBytes=${bleInput.offset}" +
                                "\nevents=${events.frames}\nreason=$stopReason\n"
                        }
                    }
                }
            }
            // The summary counters are read inside the use blocks, before the writers close.
            // Writing to a temp file and then renaming it means complete.txt only ever appears in
            // full.
            val temp = File(dumpDir, "complete.tmp")
            temp.writeText(summary)
            if (!temp.renameTo(File(dumpDir, "complete.txt"))) {
                throw IOException("Cannot publish completion")
            }
        } catch (failure: IOException) {
            writeFailure("io_error:${failure.message}")
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
            writeFailure("interrupted")
        } finally {
            // Runs under the same lock as record, so once the worker exits, no producer can
            // enqueue frames that nobody will write.
            synchronized(this) {
                recording = false
                queue.clear()
            }
        }
    }

    @Synchronized
    private fun record(stage: Stage, bytes: ByteArray, length: Int, header: String, state: String) {
        if (!recording) return
        if (length < 0 || length > bytes.size || (length == 0 && stage != Stage.EVENT)) {
            stopReason = "invalid_length:$stage:$length/${bytes.size}"
            recording = false
            return
        }
        // Header and state characters are counted as two bytes each, plus 128 bytes of overhead. A
        // 640-byte frame with a 10-character header and a 20-character state gives 640 + 60 + 128
        // = 828.
        val estimate = length.toLong() + (header.length + state.length) * 2L + 128L
        // Total queued bytes are capped at 60 MiB
        if (queuedBytes + estimate > 62_914_560L) {
            stopReason = "byte_limit"
            recording = false
            return
        }
        // Copies only the first length bytes, so callers may reuse their buffer. Both timestamps
        // record enqueue time, not write time.
        val copy = Frame(stage, System.currentTimeMillis(), System.nanoTime(), bytes.copyOf(length), header, state)
        if (queue.offer(copy)) {
            queuedBytes += estimate
        } else {
            stopReason = "queue_full:frame_not_saved"
            recording = false
        }
    }

    @Synchronized
    fun close() {
        recording = false
    }

    fun offer(data: ByteArray, length: Int, header: String?, state: String) {
        record(Stage.SESSION_PCM, data, length, header ?: "", state)
    }

    fun offerBle(data: ByteArray, state: String) {
        // Passes the whole array, so an empty notification counts as an invalid length and stops
        // recording.
        record(Stage.BLE_INPUT, data, data.size, "BLE_RX", state)
    }

    fun offerEvent(kind: String, message: String?, state: String) {
        record(Stage.EVENT, ByteArray(0), 0, "$kind:${message ?: ""}", state)
    }

    fun offerNativePcm(data: ByteArray, length: Int, header: String?, state: String) {
        record(Stage.NATIVE_PCM, data, length, header ?: "", state)
    }

    /**
     * Replaces tabs and line breaks so every frame stays one six-column TSV row.
     */
    private fun String.cell(): String = replace('\t', ' ').replace('\n', ' ').replace('\r', ' ')

    private fun writeFailure(reason: String) {
        try {
            // An IOException is swallowed here because there is nowhere left to report it.
            File(dumpDir, "failure.txt").writeText("reason=$reason\n")
        } catch (_: IOException) {
        }
    }

}
