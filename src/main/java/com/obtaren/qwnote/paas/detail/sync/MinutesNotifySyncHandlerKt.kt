/*
 * Splits incoming minutes sync events into two paths and turns the regular ones into status
 * notifications. routeClientEvents sends four voiceprint embedding event names in the
 * MinutesNotifyClientEvent namespace to the embedding receiver, and sends everything else to the
 * regular callback. Each dispatch function checks its own namespace or event name, drops events
 * without a usable uuid and forwards the rest to MinutesStatusPushDispatcher.
 * shouldProcessClientEvent uses a set owned by the caller so that each speaker list update key
 * gets through only once.
 */
@file:JvmName("MinutesNotifySyncHandlerKt")

package com.obtaren.qwnote.paas.detail.sync

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONException
import com.obtaren.qwnote.base.api.QNTrace
import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.paas.detail.idl.MinutesNotifyClientEvent
import com.obtaren.qwnote.paas.detail.rpc.model.HardwareFileInfoModel
import com.obtaren.qwnote.paas.home.sync.MinutesStatusPushDispatcher
import com.obtaren.qwnote.paas.voiceprint.VOICE_PRINT_EVENT_LABEL
import com.obtaren.qwnote.paas.voiceprint.VOICE_PRINT_EVENT_SELF_VOICE_PRINT
import com.obtaren.qwnote.paas.voiceprint.VOICE_PRINT_EVENT_SELF_VOICE_PRINT_CLEARED
import com.obtaren.qwnote.paas.voiceprint.VOICE_PRINT_EVENT_SPEAKER
import com.obtaren.qwnote.paas.voiceprint.VoicePrintEmbeddingEvent

private const val MINUTES_NOTIFY_NAMESPACE = "MinutesNotifyClientEvent"

private const val MINUTES_TITLE_CHANGE_NAMESPACE = "MinutesTitleChange"

/**
 * Events are handled one at a time in list order, and a voiceprint event never reaches
 * onRegularEvent.
 */
internal fun routeClientEvents(
    events: List<MinutesNotifyClientEvent>,
    receiveEmbedding: (VoicePrintEmbeddingEvent, QNCallback<Unit>) -> Unit,
    onRegularEvent: (MinutesNotifyClientEvent) -> Unit,
) {
    events.forEach { event ->
        if (event.nameSpace == MINUTES_NOTIFY_NAMESPACE && event.eventName in setOf(
                VOICE_PRINT_EVENT_SPEAKER,
                VOICE_PRINT_EVENT_SELF_VOICE_PRINT,
                VOICE_PRINT_EVENT_SELF_VOICE_PRINT_CLEARED,
                VOICE_PRINT_EVENT_LABEL,
            )
        ) {
            receiveEmbedding(
                VoicePrintEmbeddingEvent(
                    eventName = event.eventName,
                    taskUuid = event.uuid?.trim()?.takeIf { it.isNotEmpty() },
                    data = event.data,
                ),
                object : QNCallback<Unit> {
                    // Failures are only traced with the event name and error code; nothing is
                    // retried or rethrown.
                    override fun onException(error: QNError) {
                        QNTrace.w(
                            "SaaS",
                            "FlashVoicePrintSync",
                            "voiceprint event failed event=${event.eventName} code=${error.code}"
                        )
                    }

                    override fun onSuccess(value: Unit) = Unit
                },
            )
        } else {
            onRegularEvent(event)
        }
    }
}

internal fun dispatchTranscribeStarted(event: MinutesNotifyClientEvent) {
    if (event.nameSpace == MINUTES_NOTIFY_NAMESPACE && event.eventName == "transcribe_started") {
        // A blank uuid drops the event, but a uuid that passes the check is forwarded untrimmed.
        val uuid = event.uuid?.takeIf { it.isNotBlank() } ?: return
        MinutesStatusPushDispatcher.notifyTranscribeStarted(uuid)
    }
}

internal fun dispatchVoicePrintIdentifyCompleted(event: MinutesNotifyClientEvent) {
    if (event.nameSpace == "MinutesVoicePrintResult" &&
        event.eventName == "auto_voice_print_identify_done"
    ) {
        val uuid = event.uuid?.takeIf { it.isNotBlank() } ?: return
        MinutesStatusPushDispatcher.notifyVoicePrintIdentifyCompleted(uuid)
    }
}

/** 将 `speaker_list_updated` 事件转发给 [MinutesStatusPushDispatcher]。 */
internal fun dispatchSpeakerListUpdated(event: MinutesNotifyClientEvent) {
    if (event.nameSpace != MINUTES_NOTIFY_NAMESPACE || event.eventName != "speaker_list_updated") {
        return
    }
    // Both a taskId and a trimmed, non-empty uuid are required, matching the key that
    // shouldProcessClientEvent checks.
    val taskId = event.taskId ?: return
    val uuid = event.uuid?.trim()?.takeIf { it.isNotEmpty() } ?: return
    MinutesStatusPushDispatcher.notifySpeakerListUpdated(taskId, uuid)
}

internal fun dispatchSummaryGenerated(event: MinutesNotifyClientEvent) {
    // Only the event name is matched, so this event is forwarded from any namespace.
    if (event.eventName != "text_summary_generated") {
        return
    }
    val uuid = event.uuid?.takeIf { it.isNotBlank() } ?: return
    MinutesStatusPushDispatcher.notifySummaryGenerated(uuid)
}

internal fun dispatchHardwareFileInfoUpdated(event: MinutesNotifyClientEvent) {
    if (event.eventName != "hardware_file_info_updated") {
        return
    }
    val uuid = event.uuid?.takeIf { it.isNotBlank() } ?: return
    val data = event.data?.takeIf { it.isNotBlank() } ?: return
    // Malformed JSON yields null and drops the event instead of throwing out of the batch.
    val info = try {
        JSON.parseObject(data, HardwareFileInfoModel::class.java)
    } catch (_: JSONException) {
        null
    } ?: return
    // A payload with neither a file status nor an upload failure message has nothing to report, so
    // it is not forwarded.
    if (info.fileStatus == null && info.uploadFailMsg == null) {
        return
    }
    MinutesStatusPushDispatcher.notifyHardwareFileInfoUpdated(uuid, info)
}

internal fun dispatchTitleChanged(event: MinutesNotifyClientEvent) {
    // Any event name in the title-change namespace qualifies, and the new title comes from the
    // title entry of the extend map.
    if (event.nameSpace != MINUTES_TITLE_CHANGE_NAMESPACE) {
        return
    }
    val uuid = event.uuid?.takeIf { it.isNotBlank() } ?: return
    val title = event.extend?.get("title") ?: return
    MinutesStatusPushDispatcher.notifyTitleChanged(uuid, title)
}

internal fun shouldProcessClientEvent(
    event: MinutesNotifyClientEvent,
    speakerListUpdateKeys: MutableSet<Pair<Long, String>>,
): Boolean {
    // Every event other than speaker_list_updated passes without any check.
    if (event.nameSpace != MINUTES_NOTIFY_NAMESPACE || event.eventName != "speaker_list_updated") {
        return true
    }
    // 以 taskId 与 uuid 组合作为去重键。
    val taskId = event.taskId ?: return false
    val uuid = event.uuid?.trim()?.takeIf { it.isNotEmpty() } ?: return false
    // Set.add returns false when the key is already present. For example, with taskId 7, the uuids
    // " s1 " and then "s1" trim to the same key, so only the first event passes.
    return speakerListUpdateKeys.add(taskId to uuid)
}
