/*
 * Sends every trace call to QNHolmes and QNDiagnosticFileLog, with its level. It also writes to
 * logcat in any running mode except RELEASE. Warnings and errors are also logged to the current
 * crash reporter, if there is one.
 */
package com.obtaren.qwnote.base.api

import android.util.Log
import com.obtaren.qwnote.base.holmes.QNDiagnosticFileLog
import com.obtaren.qwnote.base.holmes.QNHolmes
import kotlin.jvm.JvmStatic

/**
 * 轻量日志/埋点入口。
 */
object QNTrace {
    enum class Level {
        DEBUG,
        INFO,
        WARNING,
        ERROR
    }

    @JvmStatic
    fun d(module: String?, tag: String?, description: String?) {
        trace(module, tag, description, Level.DEBUG)
    }

    @JvmStatic
    fun i(module: String?, tag: String?, description: String?) {
        trace(module, tag, description, Level.INFO)
    }

    @JvmStatic
    fun w(module: String?, tag: String?, description: String?) {
        trace(module, tag, description, Level.WARNING)
    }

    @JvmStatic
    fun e(module: String?, tag: String?, description: String?) {
        trace(module, tag, description, Level.ERROR)
    }

    /**
     * Calls without a level are logged at INFO.
     */
    @JvmStatic
    fun trace(module: String?, tag: String?, description: String?) {
        trace(module, tag, description, Level.INFO)
    }

    @JvmStatic
    fun trace(module: String?, tag: String?, description: String?, level: Level) {
        // There is no space before the description, and null arguments appear as the text "null",
        // for example "[net] [Req]timeout".
        val output = "[$module] [$tag]$description"
        // Depends on `runningMode`, which defaults to RELEASE, so nothing reaches logcat before it
        // is set otherwise.
        if (QNRuntime.runningMode != QNRuntime.RunningMode.RELEASE) {
            when (level) {
                Level.DEBUG -> Log.d("QnLog", output)
                Level.INFO -> Log.i("QnLog", output)
                Level.WARNING -> Log.w("QnLog", output)
                Level.ERROR -> Log.e("QnLog", output)
            }
        }
        QNHolmes.trace(module, tag, description, level)
        QNDiagnosticFileLog.trace(module, tag, description, level)
        // Only warnings and errors reach the crash reporter; nothing is sent when `current` is
        // null.
        if (level == Level.WARNING || level == Level.ERROR) {
            QNCrashReporters.current?.log(output)
        }
    }
}
