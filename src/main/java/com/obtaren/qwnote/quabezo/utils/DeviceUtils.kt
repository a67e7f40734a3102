/*
 * Holds a partial CPU wake lock so recording keeps the processor running while the screen is off.
 * Acquire and release are synchronized, repeat-safe and logged with the owner and reason.
 */
package com.obtaren.qwnote.quabezo.utils

import android.content.Context
import android.os.PowerManager
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils

/**
 * A1 设备侧工具：录音期间 CPU 保活。
 */
class DeviceUtils(
    context: Context,
    private val owner: String,
) {
    companion object {
        private const val TAG = "DeviceUtils"
        /** 录音场景 CPU 保活 WakeLock 标识 */
        private const val CPU_WAKE_LOCK_TAG = "QwenNote:A1Recording"
    }

    private val wakeLock: PowerManager.WakeLock = (context.applicationContext.getSystemService(
        Context.POWER_SERVICE
    ) as PowerManager).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, CPU_WAKE_LOCK_TAG).apply {
        // With reference counting off, one release undoes any number of acquires, so a second
        // acquire is skipped rather than stacked.
        setReferenceCounted(false)
    }

    @Synchronized
    fun acquireCpuWakeLock(reason: String) {
        if (wakeLock.isHeld) {
            QuabezoTraceUtils.d(TAG, "[acquireCpuWakeLock] already held owner=$owner reason=$reason")
            return
        }
        // Acquire has no timeout, so the CPU stays awake until releaseCpuWakeLock runs.
        wakeLock.acquire()
        QuabezoTraceUtils.i(TAG, "[acquireCpuWakeLock] acquired owner=$owner reason=$reason")
    }

    @Synchronized
    fun releaseCpuWakeLock(reason: String) {
        if (!wakeLock.isHeld) {
            QuabezoTraceUtils.d(TAG, "[releaseCpuWakeLock] already released owner=$owner reason=$reason")
            return
        }
        wakeLock.release()
        QuabezoTraceUtils.i(TAG, "[releaseCpuWakeLock] released owner=$owner reason=$reason")
    }
}
