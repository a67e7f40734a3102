/*
 * Moves device callbacks onto the Android main thread.
 */
@file:JvmName("DeviceEventCallbacksKt")

package com.obtaren.qwnote.sdk.impl

import android.os.Handler
import android.os.Looper

/**
 * Created on first use; lazy is synchronized by default, so all threads share one Handler.
 */
private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

// Runs the action right away on the main thread, otherwise posts it there.
internal fun dispatchDeviceCallback(action: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
        action()
    } else {
        mainHandler.post(action)
    }
}
