/*
 * Forwards a general record-task push to the session attached for its device. It checks taskType,
 * unwraps recordTask and its deviceTask, and converts a positive deviceId to a string. It then
 * looks up Quabezo4GSessions before applying the task. Every failed check except the type check
 * logs, and each failed check drops the push.
 */
package com.obtaren.qwnote.quabezo.sync

import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.RecordTaskDTO
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils

/**
 * 录音任务推送：仅处理 `taskType == 0`，按 `deviceId` 在 [Quabezo4GSessions.sessionOf] 中找到已挂接的会话，
 * 命中则把 deviceTask 下发给该会话；未命中则记录日志后丢弃。
 */
internal object Quabezo4GRecordPushHandler {

    fun onEvent(taskType: Int?, recordTask: RecordTaskDTO?) {
        // A null taskType also differs from 0, so it is ignored without a log.
        if (taskType != RECORD_TASK_TYPE_GENERAL) {
            // 非"通用"类型不处理。
            return
        }
        val task = recordTask ?: run {
            QuabezoTraceUtils.i(TAG, "[onEvent] recordTask/deviceTask is null, skip")
            return
        }
        val deviceTask = task.deviceTask ?: run {
            QuabezoTraceUtils.i(TAG, "[onEvent] recordTask/deviceTask is null, skip")
            return
        }
        val id = deviceTask.deviceId?.takeIf { it > 0 } ?: run {
            QuabezoTraceUtils.i(TAG, "[onEvent] deviceId invalid, skip")
            return
        }
        val deviceId = id.toString()

        // Lookup goes through QuabezoIds.matches, so only a session attached at this moment
        // receives the task.
        val session = Quabezo4GSessions.sessionOf(deviceId)
        if (session == null) {
            QuabezoTraceUtils.i(TAG, "[onEvent] no attached session for deviceId=$id, skip")
            return
        }
        session.applyRemoteRecordTask(deviceTask)
    }

    private const val RECORD_TASK_TYPE_GENERAL = 0
    private const val TAG = "Dinger4GRecordPush"
}
