/*
 * Sends each log call either straight to the native writer on the caller's thread or to a single
 * background thread. A cached stall flag decides which path is taken. The flag is read once from
 * shared preferences. It is set when a direct write takes 500 ms or more, and the time is stored
 * so that later starts within seven days use the background path. On that path, the queue length
 * drives a pause and resume scheme that drops incoming messages while the backlog is large. The
 * flag and the pause state are companion fields shared by all callers; the pause state is switched
 * under the companion's lock.
 */
package app.holmes3

import android.content.Context
import android.os.SystemClock
import app.holmes.HolmesLevel
import com.alibaba.dingtalk.holmes.jni.HolmesJni
import com.alibaba.doraemon.Doraemon
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * Writes Holmes logs. Once a slow log call has been recorded within the last seven days,
 * logs are handed to a single background thread instead of being written on the caller's thread.
 */
class HolmesLog {

    companion object {

        private const val SP_FIX_V2_KEY = "HolmesLogANRFixV2"

        //加个保护，防止一直读取sp！
        private val anrWindowMillis = TimeUnit.DAYS.toMillis(7)
        /**
         * Null means not yet known; true sends logs to the background thread, and false keeps them
         * on the caller's thread.
         */
        private var anrRecorded: Boolean? = null

        /**
         * Created on the first asynchronous write. One thread and an unbounded queue keep writes
         * in submission order, and the queue length serves as the backlog measure.
         */
        private val executor = lazy {
            ThreadPoolExecutor(
                1,
                1,
                0L,
                TimeUnit.MILLISECONDS,
                LinkedBlockingQueue<Runnable>(),
                ThreadFactory { runnable -> Thread(runnable, "HolmesLogANRCompat") }
            )
        }

        @JvmStatic
        fun log(
            handle: Long,
            module: String,
            category: String,
            level: HolmesLevel,
            file: String,
            line: Int,
            method: String,
            message: String
        ) {
            // If no context is available, the flag stays null and the preference read is tried
            // again on the next call.
            if (anrRecorded == null) { // 之前未记录过
                Doraemon.sContext?.let { context ->
                    val sp = context.getSharedPreferences("PreferenceForAppStart", Context.MODE_PRIVATE)
                    val fixTime = sp.getLong(SP_FIX_V2_KEY, 0)
                    // abs also treats a stored time in the future as recent. For example, a stall
                    // recorded three days earlier gives true, while the default of 0 gives false.
                    anrRecorded = abs(System.currentTimeMillis() - fixTime) < anrWindowMillis
                }
            }
            if (anrRecorded == true) {
                val queueSize = executor.value.queue.size
                // At 5000 or more queued writes the incoming message is dropped, and only the
                // first such call posts a pause warning.
                if (queueSize >= 5000) {
                    if (synchronized(this) { !logPaused.also { logPaused = true } }) {
                        val currentId = Thread.currentThread().id
                        logAsync(
                            handle,
                            "holmes",
                            "holmes",
                            HolmesLevel.HolmesLevelWarning,
                            "",
                            0,
                            "",
                            "[T:$currentId] pause main thread log, queueSize=$queueSize"
                        )
                    }
                } else {
                    if (logPaused) {
                        // Resuming waits until the backlog falls to 2000 or less. So at 3000
                        // messages are still dropped, while at 2000 a resume warning is queued
                        // ahead of this message.
                        if (queueSize > 2000) { return }
                        if (synchronized(this) { logPaused.also { logPaused = false } }) {
                            val currentId = Thread.currentThread().id
                            logAsync(
                                handle,
                                "holmes",
                                "holmes",
                                HolmesLevel.HolmesLevelWarning,
                                "",
                                0,
                                "",
                                "[T:$currentId] resume main thread log, queueSize=$queueSize"
                            )
                        }
                    }
                    logAsync(
                        handle, module, category, level, file, line, method, message
                    )
                }
            } else {
                val time = SystemClock.uptimeMillis()
                HolmesJni.holmesLog(
                    handle, module, category, level.value, file, line, method, message
                )
                val duration = SystemClock.uptimeMillis() - time
                // A log call taking 500 ms or more is recorded as a stall
                if (duration >= 500) {
                    // Only the first stall in a process stores a time, and from the next call on
                    // this process uses the background path.
                    if (anrRecorded != true) {
                        anrRecorded = true
                        Doraemon.sContext?.also { context ->
                            context.getSharedPreferences("PreferenceForAppStart", Context.MODE_PRIVATE)
                                .edit()
                                .putLong(SP_FIX_V2_KEY, System.currentTimeMillis())
                                .apply()
                        }
                    }
                }
            }
        }

        @Volatile
        private var logPaused = false

        private fun logAsync(
            handle: Long,
            module: String,
            category: String,
            level: HolmesLevel,
            file: String,
            line: Int,
            method: String,
            message: String
        ) {
            executor.value.execute {
                writeLog(handle, module, category, level, file, line, method, message)
            }
        }

        private val threadLocalTop = ThreadLocal<Any>()

        private fun writeLog(
            handle: Long,
            module: String,
            category: String,
            level: HolmesLevel,
            file: String,
            line: Int,
            method: String,
            message: String
        ) {
            HolmesJni.holmesLog(handle, module, category, level.value, file, line, method, message)
        }
    }
}
