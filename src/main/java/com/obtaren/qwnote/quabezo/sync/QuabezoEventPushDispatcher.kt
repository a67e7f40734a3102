/*
 * Receives SYNC_A sync pushes of device events and sends each one through a fixed chain of
 * dispatch functions, which hand matching payloads to the registered listener sets. onReceived
 * walks the batch, and handleEvent tries the log-collection, file, setting and note dispatchers in
 * that order, stopping at the first one that returns true. Any event none of them claims goes to
 * the device-task dispatcher. The three listener sets are singleton state that callers fill and
 * drain through the add/remove pairs.
 */
package com.obtaren.qwnote.quabezo.sync

import com.alibaba.wukong.sync.SyncAck
import com.alibaba.wukong.sync.SyncDataHandler
import com.alibaba.wukong.sync.SyncType
import com.obtaren.qwnote.base.api.QNServiceRegistry
import com.obtaren.qwnote.quabezo.rpc.dingtalk.device_setting.models.SettingDTO
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.DeviceEventPushModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.FileEventDTO
import com.obtaren.qwnote.framework.diagnostics.clientlog.ClientLogCollectionService
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import com.obtaren.qwnote.paas.record.RealtimeMinutesMark
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Quabezo 设备事件推送分发器。
 *
 * 持有文件事件、设置事件和笔记事件的监听集合，外部可通过
 * [addFileEventListener] / [addSettingEventListener] / [addNoteEventListener] 订阅事件。
 */
object QuabezoEventPushDispatcher : SyncDataHandler<DeviceEventPushModel>(
    SyncType.SYNC_A,
    "dtiot.quabezo",
    770000,
    DeviceEventPushModel::class.java
) {
    /**
     * Copy-on-write sets let callers add or remove listeners from other threads while a dispatch
     * is iterating, because each iteration sees a snapshot. Registering the same function instance
     * twice keeps a single entry.
     */
    private val fileEventListeners = CopyOnWriteArraySet<(FileEventDTO) -> Unit>()
    private val settingEventListeners = CopyOnWriteArraySet<(SettingDTO) -> Unit>()
    private val noteEventListeners = CopyOnWriteArraySet<(RealtimeMinutesMark) -> Unit>()

    fun addFileEventListener(listener: (FileEventDTO) -> Unit) {
        fileEventListeners.add(listener)
    }

    /**
     * Removal matches by equality, so callers should pass the same lambda instance they
     * registered.
     */
    fun removeFileEventListener(listener: (FileEventDTO) -> Unit) {
        fileEventListeners.remove(listener)
    }

    fun addSettingEventListener(listener: (SettingDTO) -> Unit) {
        settingEventListeners.add(listener)
    }

    fun removeSettingEventListener(listener: (SettingDTO) -> Unit) {
        settingEventListeners.remove(listener)
    }

    fun addNoteEventListener(listener: (RealtimeMinutesMark) -> Unit) {
        noteEventListeners.add(listener)
    }

    fun removeNoteEventListener(listener: (RealtimeMinutesMark) -> Unit) {
        noteEventListeners.remove(listener)
    }

    override fun onReceived(data: List<DeviceEventPushModel>?, ack: SyncAck?) {
        try {
            // A null batch is treated as empty and null entries are dropped, so handleEvent only
            // ever sees non-null models, in batch order.
            data.orEmpty().filterNotNull().forEach { handleEvent(it) }
        } finally {
            // Sits in finally so this call runs even when a listener throws partway through the
            // batch; the exception still propagates afterwards, and a null ack skips the call.
            ack?.detach()
        }
    }

    fun handleEvent(model: DeviceEventPushModel) {
        QuabezoTraceUtils.i("QuabezoEventPush", "[handleEvent] eventType=${model.eventType} eventTime=${model.eventTime} eventId=${model.eventId}")

        // If no ClientLogCollectionService is registered, collection is skipped, but the event
        // still counts as handled and the chain stops here.
        if (dispatchQuabezoClientLogCollectEvent(model) { taskId, startTimeMillis, endTimeMillis ->
                QNServiceRegistry.getOrNull(ClientLogCollectionService::class.java)
                    ?.collect(taskId, startTimeMillis, endTimeMillis)
            }) {
            return
        }

        if (dispatchQuabezoFileEvent(model) { fileEvent ->
                fileEventListeners.forEach { listener -> listener(fileEvent) }
            }) {
            return
        }

        if (dispatchQuabezoSettingEvent(model) { setting ->
                settingEventListeners.forEach { listener -> listener(setting) }
            }) {
            return
        }

        if (dispatchQuabezoNoteEvent(model) { mark ->
                QuabezoTraceUtils.i("QuabezoEventPush", "[onReceived] noteId=${mark.noteId} state=${mark.state} noteType=${mark.noteType} contentEmpty=${mark.content.isEmpty()}")
                noteEventListeners.forEach { listener -> listener(mark) }
            }) {
            return
        }

        // Reached only when no earlier dispatcher claimed the event; its Boolean result is
        // ignored, so unknown types end after the trace line.
        dispatchQuabezoDeviceTaskEvent(model)
    }
}
