/*
 * Performs the shared unbind steps for a device id arriving from either unbind push, in a fixed
 * order. It disconnects the attached session, clears the last-selected device if it is this one,
 * removes the first matching record from BoundDeviceStorage, then notifies subscribers.
 * lastSelectedDeviceStorage is set from outside and may be null. Storage removal failures are
 * logged rather than rethrown, so notification still follows them.
 */
package com.obtaren.qwnote.quabezo.sync

import com.obtaren.qwnote.quabezo.BoundDeviceStorage
import com.obtaren.qwnote.quabezo.QuabezoIds
import com.obtaren.qwnote.quabezo.LastSelectedDeviceStorage
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import java.util.concurrent.CopyOnWriteArraySet

/**
 * 解绑事件统一处理：A (`960001`) 与 A (`960010 deviceUnbound`) 两路事件各自调本对象，
 * 把"关闭对应会话 / 清 LastSelected / 从绑定表移除 / 通知订阅方"的相同动作一次写完。
 */
object DeviceUnbindCoordinator {

    /**
     * 上次选中设备的存储；为空时跳过清理 LastSelected。
     */
    @Volatile
    var lastSelectedDeviceStorage: LastSelectedDeviceStorage? = null

    fun addListener(listener: (deviceId: String) -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: (deviceId: String) -> Unit) {
        listeners.remove(listener)
    }

    /**
     * 解绑的**单源**处理。`source` 用于日志，区分事件来源。
     */
    fun handleUnbound(deviceId: String, source: String) {
        // Blank ids stop here, before any session, selection or storage change.
        if (deviceId.isBlank()) {
            QuabezoTraceUtils.i(TAG, "[handleUnbound] blank deviceId from $source, skip")
            return
        }
        QuabezoTraceUtils.i(TAG, "[handleUnbound] devId=$deviceId source=$source")
        /**
         * 1) 断开对应的 4G 会话。
         */
        Quabezo4GSessions.sessionOf(deviceId)?.disconnect()

        /**
         * 2) 上次选中的正是该设备时清除。
         */
        lastSelectedDeviceStorage?.let { storage ->
            storage.get()?.takeIf { QuabezoIds.matches(it.deviceId, deviceId) }?.also {
                // Runs only when the stored selection's deviceId matches through
                // QuabezoIds.matches. A different or absent selection is left alone.
                storage.clear()
                QuabezoTraceUtils.i(TAG, "[handleUnbound] devId=$deviceId clear lastSelected")
            }
        }

        /**
         * 3) 从本地绑定列表移除；失败只记录日志。
         */
        runCatching {
            // Only the first matching record is removed, using its sn and devId. A missing record
            // is just logged.
            val message = BoundDeviceStorage.devices().find { QuabezoIds.matches(it.devId, deviceId) }
                ?.also { BoundDeviceStorage.remove(it.sn, it.devId) }
                ?.run { "[handleUnbound] devId=$deviceId removed from storage" }
                ?: "[handleUnbound] devId=$deviceId not in bound storage"
            QuabezoTraceUtils.i(TAG, message)
        }.onFailure {
            QuabezoTraceUtils.i(TAG, "[handleUnbound] devId=$deviceId remove failed: ${it.message}")
        }

        /**
         * 4) 通知订阅方。
         */
        listeners.forEach { it(deviceId) }
    }

    /**
     * Subscribers are called even when the device was absent from storage or its removal failed.
     */
    private val listeners = CopyOnWriteArraySet<(deviceId: String) -> Unit>()

    private const val TAG = "DeviceUnbindCoordinator"
}
