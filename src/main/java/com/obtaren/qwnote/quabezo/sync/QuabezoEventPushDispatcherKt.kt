/*
 * Holds the per-type dispatch functions that handleEvent calls in sequence. Each one checks
 * eventType, validates its own nested DTO, and returns true only after passing a payload on, which
 * lets the caller stop trying other types. A false result sends the event on to the next function.
 * The device-task function is the exception: it claims its type even when the payload is missing.
 * The JvmName annotation fixes the generated class name for Java callers.
 */
@file:JvmName("QuabezoEventPushDispatcherKt")

package com.obtaren.qwnote.quabezo.sync

import com.obtaren.qwnote.quabezo.rpc.dingtalk.device_setting.models.SettingDTO
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.DeviceEventPushModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.FileEventDTO
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import com.obtaren.qwnote.paas.record.RealtimeMinutesMark

/**
 * 分发 Quabezo 设备事件推送中的客户端日志收集事件。
 *
 * @param event 待分发的设备事件推送模型。
 * @param collect 日志收集回调，时间参数为毫秒。
 * @return 当事件类型为客户端日志收集事件且内容有效时返回 true；否则返回 false。
 */
internal fun dispatchQuabezoClientLogCollectEvent(
    event: DeviceEventPushModel,
    collect: (taskId: String, startTimeMillis: Long, endTimeMillis: Long) -> Unit
): Boolean {
    if (event.eventType != "CLIENT_LOG_COLLECT_EVENT") {
        return false
    }

    // Any missing field returns false; since the later dispatchers reject this event type too,
    // such an event ends at the device-task step unhandled.
    val collectEvent = event.clientLogCollectEventDTO ?: return false
    val commandId = collectEvent.commandId
    val startTimeSeconds = collectEvent.startTime ?: return false
    val endTimeSeconds = collectEvent.endTime ?: return false
    // 上限保证秒转毫秒时不溢出
    if (collectEvent.subType != "CLIENT_LOG_COLLECT" ||
        commandId.isNullOrBlank() ||
        startTimeSeconds <= 0L ||
        endTimeSeconds < startTimeSeconds ||
        endTimeSeconds > 9223372036768375L
    ) {
        return false
    }

    // Converts seconds to milliseconds; for example, startTime 100 and endTime 160 give
    // collect(commandId, 100000, 160000). A range where start equals end is accepted.
    collect(commandId, startTimeSeconds * 1000L, endTimeSeconds * 1000L)
    return true
}

/**
 * 分发 Quabezo 设备任务事件，交由 Quabezo4GRecordPushHandler 处理。
 *
 * @param event 待分发的设备事件推送模型。
 * @return 当事件类型为设备任务事件时返回 true；否则返回 false。
 */
internal fun dispatchQuabezoDeviceTaskEvent(
    event: DeviceEventPushModel
): Boolean {
    if (event.eventType != "DEVICE_TASK_EVENT") {
        return false
    }

    val taskEvent = event.deviceTaskEventDTO
    if (taskEvent == null) {
        QuabezoTraceUtils.i(
            "QuabezoEventPush",
            "[dispatchQuabezoDeviceTaskEvent] deviceTaskEventDTO is null, skip"
        )
        // Returns true even without a DTO, so every DEVICE_TASK_EVENT is claimed here and only the
        // trace line records the skip.
        return true
    }

    QuabezoTraceUtils.i(
        "QuabezoEventPush",
        "[dispatchQuabezoDeviceTaskEvent] taskType=${taskEvent.taskType}, dispatch to Quabezo4GRecordPushHandler"
    )
    // The task type and the record task are passed as-is; neither is checked for null here.
    Quabezo4GRecordPushHandler
        .onEvent(taskEvent.taskType, taskEvent.recordTask)
    return true
}

/**
 * 分发 Quabezo 设备事件推送中的文件事件。
 *
 * @param event 待分发的设备事件推送模型。
 * @param listener 文件事件回调。
 * @return 当事件类型为文件事件且内容有效时返回 true；否则返回 false。
 */
internal fun dispatchQuabezoFileEvent(
    event: DeviceEventPushModel,
    listener: (FileEventDTO) -> Unit
): Boolean {
    if (event.eventType != "FILE_EVENT") {
        return false
    }
    val fileEvent = event.fileEventDTO ?: return false
    listener(fileEvent)
    return true
}

/**
 * 分发 Quabezo 设备事件推送中的笔记事件。
 *
 * 与 file event / setting event 使用独立 listener 分发，不复用
 * [QuabezoEventPushDispatcher.addFileEventListener]。
 *
 * @param event 待分发的设备事件推送模型。
 * @param listener 笔记事件回调。
 * @return 当事件类型为笔记事件且内容有效时返回 true；否则返回 false。
 */
internal fun dispatchQuabezoNoteEvent(
    event: DeviceEventPushModel,
    listener: (RealtimeMinutesMark) -> Unit
): Boolean {
    if (event.eventType != "DEVICE_NOTE_EVENT") {
        return false
    }
    val noteEvent = event.noteEventDTO ?: return false
    val subType = noteEvent.subType
    if (subType.isNullOrBlank()) {
        return false
    }
    val note = noteEvent.note ?: return false

    // A null noteId becomes empty and is rejected with the same false result as a missing note.
    val noteId = note.noteId.orEmpty()
    if (noteId.isEmpty()) {
        return false
    }

    // Missing numbers default to 0, missing content to empty text, and deviceId is turned into
    // text, so listeners never receive nulls. The subType is only checked and is not passed on.
    val mark = RealtimeMinutesMark(
        noteId,
        note.relativeTime ?: 0L,
        note.content.orEmpty(),
        note.state ?: 0,
        note.noteType ?: 0,
        note.fid ?: 0L,
        note.deviceId?.toString().orEmpty()
    )
    listener(mark)
    return true
}

/**
 * 分发 Quabezo 设备事件推送中的设置事件。
 *
 * @param event 待分发的设备事件推送模型。
 * @param listener 设置事件回调。
 * @return 当事件类型为设置事件且内容有效时返回 true；否则返回 false。
 */
internal fun dispatchQuabezoSettingEvent(
    event: DeviceEventPushModel,
    listener: (SettingDTO) -> Unit
): Boolean {
    // Both event type names route here; each needs a non-blank subType and a non-null setting, and
    // only the setting reaches listeners.
    if (event.eventType != "SETTING_UPDATED" &&
        event.eventType != "SETTING_EVENT"
    ) {
        return false
    }

    val settingEvent = event.settingEventDTO ?: return false
    val subType = settingEvent.subType
    if (subType.isNullOrBlank()) {
        return false
    }

    val setting = settingEvent.setting ?: return false
    listener(setting)
    return true
}
