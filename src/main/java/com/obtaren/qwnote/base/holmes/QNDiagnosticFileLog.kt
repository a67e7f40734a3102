/*
 * Appends diagnostic trace lines to one text file per day, inside a directory fixed by the first
 * successful initialize call. Callers of trace only format a line and put it on an unbounded
 * queue. A single daemon thread takes each line, stamps it with a time and appends it to the
 * current day's file. Lines are dropped until a directory is set, one write failure turns logging
 * off for good, and old day files are purged once at initialization.
 */
package com.obtaren.qwnote.base.holmes

import android.util.Log
import com.obtaren.qwnote.base.api.QNTrace
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue

internal object QNDiagnosticFileLog {
    private const val RETENTION_DAYS = 3
    /**
     * Three days gives 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms, which is subtracted from now to
     * find the cutoff day.
     */
    private const val RETENTION_MILLIS = RETENTION_DAYS * 24L * 60L * 60L * 1000L

    /**
     * Set once by initialize and never cleared here; both trace and the writer thread check it
     * before doing any work.
     */
    @Volatile
    private var logDir: File? = null

    /**
     * Turns true after the first write failure; trace then drops lines and the writer discards
     * whatever is still queued.
     */
    @Volatile
    private var disabled = false

    private val pending = LinkedBlockingQueue<String>()

    @Volatile
    private var writerThread: Thread? = null

    /**
     * Both formatters are only touched on the single writer thread, so these SimpleDateFormat
     * instances, which are not thread-safe, are never shared.
     */
    private var dayFormat: SimpleDateFormat? = null
    private var timeFormat: SimpleDateFormat? = null

    /**
     * Reports only that a directory was fixed, so it stays true after an IO failure has set
     * disabled.
     */
    val isEnabled: Boolean
        get() = logDir != null

    @JvmStatic
    @Synchronized
    fun initialize(directory: String?) {
        // The first non-blank directory wins; a later call with another path only logs a warning
        // and keeps the old one.
        if (directory.isNullOrBlank()) return
        val current = logDir
        if (current != null) {
            if (current.absolutePath != directory) {
                Log.w("QNDiagnosticFileLog", "diagnostic log directory is already fixed, ignore new directory")
            }
            return
        }
        val target = File(directory)
        try {
            if (!target.isDirectory && !target.mkdirs()) {
                Log.w("QNDiagnosticFileLog", "unable to create diagnostic log directory")
                return
            }
        } catch (e: SecurityException) {
            Log.w("QNDiagnosticFileLog", "diagnostic log directory is not accessible")
            return
        }
        // The directory is set before the writer starts, so the first line it takes already has
        // somewhere to go.
        logDir = target
        disabled = false
        startWriterThread()
        purgeExpired(target)
    }

    @JvmStatic
    fun trace(module: String?, tag: String?, description: String?, level: QNTrace.Level) {
        if (logDir == null || disabled) return
        // Null parts become empty, so module "net", tag null and description "ok" give "<LEVEL>
        // [net] []ok", with no space before the description.
        val line = buildString {
            append(level.name)
            append(" [").append(module ?: "").append("] [")
                .append(tag ?: "").append(']')
            append(description ?: "")
        }
        pending.offer(line)
    }

    private fun startWriterThread() {
        if (writerThread != null) return
        synchronized(this) {
            // The second check under the lock stops concurrent callers from starting two writers.
            if (writerThread != null) return
            writerThread = Thread {
                val dayFormatter = dayFormat
                    ?: SimpleDateFormat("yyyy-MM-dd", Locale.US).also { dayFormat = it }
                val timeFormatter = timeFormat
                    ?: SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).also { timeFormat = it }
                while (true) {
                    val line = try {
                        pending.take()
                    } catch (e: InterruptedException) {
                        // An interrupt is swallowed and the loop goes back to waiting, so the loop
                        // has no exit path.
                        continue
                    }
                    val baseDir = logDir ?: continue
                    if (disabled) continue
                    try {
                        // The day is worked out again for each line and the file is reopened in
                        // append mode, so lines written after midnight go to the next day's file.
                        val file = File(baseDir, dayFormatter.format(Date()) + ".log")
                        FileWriter(file, true).use { writer ->
                            writer.write(timeFormatter.format(Date()))
                            writer.write(" ")
                            writer.write(line)
                            writer.write("\n")
                            writer.flush()
                        }
                    } catch (error: IOException) {
                        disabled = true
                        Log.w("QNDiagnosticFileLog", "diagnostic file log disabled by io failure", error)
                    }
                }
            }.apply {
                name = "qn-diagnostic-log"
                isDaemon = true
                start()
            }
        }
    }

    private fun purgeExpired(dir: File) {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        // A file for the cutoff day itself sorts after the cutoff because of its ".log" suffix, so
        // only strictly older days are deleted.
        val cutoffDate = dateFormat.format(Date(System.currentTimeMillis() - RETENTION_MILLIS))
        // If listFiles returns null, for example because the directory cannot be read, nothing is
        // purged.
        dir.listFiles { file -> file.isExpiredLog(cutoffDate) }?.forEach { file ->
            if (!file.delete()) {
                Log.w("QNDiagnosticFileLog", "unable to purge expired diagnostic log ${file.name}")
            }
        }
    }

    // Log files are named by day, so a plain string comparison against the cutoff date is enough.
    private fun File.isExpiredLog(cutoffDate: String): Boolean = isFile &&
        name.endsWith(".log") &&
        name <= cutoffDate
}
