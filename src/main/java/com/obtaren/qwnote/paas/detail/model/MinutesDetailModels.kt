/*
 * Derives facts about one recording from the aggregated detail: duration and file size with
 * fallbacks across task fields, whether the audio can be exported, the source kind, tab presence
 * and summary readiness, and the remote audio address. Every function is a stateless read of the
 * task model or tab list, so they can be called in any order.
 */
package com.obtaren.qwnote.paas.detail.model

import com.obtaren.qwnote.paas.detail.rpc.model.MinutesDetailPageTabModel
import com.obtaren.qwnote.paas.detail.rpc.model.PortalTaskModel
import java.util.TreeMap

/**
 * 录音详情页使用的领域层扩展函数。
 */

/** Tab 摘要 */
const val MINUTES_DETAIL_TAB_SUMMARY = "summary"

/** Tab 全文 */
const val MINUTES_DETAIL_TAB_CONTENT = "content"

/** Tab 笔记 */
const val MINUTES_DETAIL_TAB_NOTES = "note"

/** 逐个深拷贝词语；入参为 null 时返回 null。 */
internal fun deepCopyWords(words: TreeMap<Long, MinutesWord>?): TreeMap<Long, MinutesWord>? {
    // A new TreeMap keeps the same Long keys in the same sorted order, and each value is replaced
    // by the result of its own deepCopy().
    return words?.let {
        val copy = TreeMap<Long, MinutesWord>()
        for ((key, value) in it) {
            copy[key] = value.deepCopy()
        }
        copy
    }
}

/**
 * 录音时长（毫秒）。优先 [PortalTaskModel.duration]，否则自 [PortalTaskModel.playInfo] 或首条 [PortalTaskModel.avList] 取值。
 */
fun MinutesDetail.audioDurationMs(): Long {
    val task = portalTaskModel
    // Each ?: falls through only on null, so a 0 in an earlier field is returned as it is. For
    // example, duration null and playInfo.duration 0 gives 0 even when avList has a value.
    return task.duration ?: task.playInfo?.duration ?: task.avList?.firstOrNull()?.duration ?: 0L
}

/**
 * 音频文件大小（字节）。优先 [PortalTaskModel.playInfo] 内的大小，否则 [PortalTaskModel.size]；只取大于 0 的值。
 */
fun MinutesDetail.audioSizeBytes(): Long {
    // Unlike the duration chain, takeIf turns a non-positive size into null so that the next
    // source is tried. For example, playInfo.size 0 and size 2048 gives 2048.
    return portalTaskModel.playInfo?.size?.takeIf { it > 0L }
        ?: portalTaskModel.size?.takeIf { it > 0L }
        ?: 0L
}

/**
 * 判断当前录音是否可导出音频。
 *
 * 1. [PortalTaskModel.isIncognitoMode] 为 true 时不可导出
 * 2. [transcriptionCompleted] 与 [hasLocalAudio] 皆为 true 时可导出
 * 3. 有 [PortalTaskModel.mediaType] 时仅 audio 可导出
 * 4. 否则已转写完成时不可导出；未完成时要求硬件信息中 deviceId 与 fid 均大于 0
 */
fun PortalTaskModel.hasExportableAudio(
    transcriptionCompleted: Boolean = true,
    hasLocalAudio: Boolean = false,
): Boolean {
    // The order of checks matters: incognito mode blocks export even when the transcription is
    // complete and local audio exists.
    if (isIncognitoMode == true) return false
    if (transcriptionCompleted && hasLocalAudio) return true

    // A non-null mediaType decides the result here, so the hardware checks below run only when
    // mediaType is null.
    mediaType?.let { return it == "audio" }

    if (transcriptionCompleted) return false

    val hw = hardwareFileInfoModel
    if (hw == null) return false

    val deviceOk = (hw.deviceId ?: 0L) > 0L
    // fid is a string, and a non-numeric value parses to null and counts as 0, so it fails this
    // check.
    val fidOk = (hw.fid?.toLongOrNull() ?: 0L) > 0L

    return deviceOk && fidOk
}

/** 录音的来源类型。 */
fun MinutesDetail.sourceType(): MinutesSourceType {
    val task = portalTaskModel
    // Branches are tested from the top, so businessType 2 with any other sceneType, such as null
    // or 3, becomes IMPORTED_AUDIO.
    return when {
        task.businessType == 2 && task.sceneType == 1 -> MinutesSourceType.A1_LOCAL
        task.businessType == 2 && task.sceneType == 0 -> MinutesSourceType.A1_CLOUD
        task.businessType == 2 -> MinutesSourceType.IMPORTED_AUDIO
        else -> MinutesSourceType.APP_RECORDING
    }
}

/**
 * 摘要 Tab 的 [MinutesDetailPageTabModel.tabUrl] 缺失或空白即视为生成中；无摘要 Tab 时为 false。
 */
fun MinutesDetail.isSummaryTabGenerating(): Boolean {
    // find takes the first tab with the summary id, so any later duplicate is ignored.
    val summaryTab = tabs.find { it.tabId == MINUTES_DETAIL_TAB_SUMMARY } ?: return false
    return summaryTab.tabUrl.isNullOrBlank()
}

/** 判断是否存在对应 tab。 */
fun MinutesDetail.hasTab(tabId: String): Boolean = tabs.any { it.tabId == tabId }

/** 远程音频地址；非音频任务返回空串。 */
fun MinutesDetail.remoteAudioUrl(): String {
    val task = portalTaskModel
    // A blank mobile URL falls back to the first av entry's fileUrl. A missing list or URL yields
    // an empty string, not null.
    return if (task.mediaType == "audio") {
        task.playInfo?.mobileAudioUrl?.takeIf { it.isNotBlank() }
            ?: task.avList?.firstOrNull()?.fileUrl.orEmpty()
    } else {
        ""
    }
}
