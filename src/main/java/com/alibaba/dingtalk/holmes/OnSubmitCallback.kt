/*
 * Receives each record the native engine submits: its id, duration, exception type and message,
 * time, foreground and startup flags, context and traced memory.
 */
package com.alibaba.dingtalk.holmes

import com.alibaba.dingtalk.holmesinterface.HolmesContext

fun interface OnSubmitCallback {
    fun onSubmit(
        id: Long,
        durationMs: Long,
        exceptionType: Int,
        crashMessage: String?,
        time: Long,
        isForeground: Boolean,
        context: HolmesContext?,
        isStartup: Boolean,
        traceMemory: Int
    )
}
