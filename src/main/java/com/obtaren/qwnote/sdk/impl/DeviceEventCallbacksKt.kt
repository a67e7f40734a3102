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

// Posts the action to the main thread, from the main thread too, so callbacks run in the order they were
// dispatched (one run at once there would overtake those other threads had already posted).
internal fun dispatchDeviceCallback(action: () -> Unit) {
    mainHandler.post(action)
}
