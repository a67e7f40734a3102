package com.alibaba.qwen.minicore.log

import android.util.Log

/** The mini core's log: lines go to the installed delegate, or to logcat when none is set. */
object QwenLog {
    private const val MODULE = "QwenMiniCore"

    fun interface QwenLogDelegate {
        fun log(level: Int, module: String, tag: String, message: String, throwable: Throwable?)
    }

    @Volatile
    var delegate: QwenLogDelegate? = null

    fun i(tag: String, message: String) = log(Log.INFO, tag, message, null)

    fun w(tag: String, message: String) = log(Log.WARN, tag, message, null)

    fun e(tag: String, message: String, throwable: Throwable? = null) = log(Log.ERROR, tag, message, throwable)

    private fun log(level: Int, tag: String, message: String, throwable: Throwable?) {
        val current = delegate
        if (current != null) {
            current.log(level, MODULE, tag, message, throwable)
        } else {
            Log.println(level, tag, if (throwable == null) message else "$message\n${Log.getStackTraceString(throwable)}")
        }
    }
}
