/*
 * Turns RPC response models into minutes domain models and reports the outcome through QNCallback.
 * Each deliver or complete helper validates its input. It then either calls onSuccess with a built
 * model or calls reportError with code "-4" and returns at once. The paging helpers take their
 * cursors from the last item of the page and pass them on only when hasNext is true. The extension
 * helpers convert feedback values to and from protocol ints. They also drop speaker previews or
 * keypoints that lack usable data.
 */
package com.obtaren.qwnote.paas.detail.data

import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.paas.detail.model.MinutesChapter
import com.obtaren.qwnote.paas.detail.model.MinutesDetail
import com.obtaren.qwnote.paas.detail.model.MinutesParagraph
import com.obtaren.qwnote.paas.detail.model.MinutesSpeakerAudioPreview
import com.obtaren.qwnote.paas.detail.model.MinutesTranscriptFeedback
import com.obtaren.qwnote.paas.detail.model.MinutesTranscriptPage
import com.obtaren.qwnote.paas.detail.model.MinutesTranslatePage
import com.obtaren.qwnote.paas.detail.rpc.model.MeetingBriefResponse
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesDetailByMinuteIdRspModel
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesDetailPageTabModel
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesParagraphResponseModel
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesTaskDetailModelV2
import com.obtaren.qwnote.paas.detail.rpc.model.PortalTaskModel
import com.obtaren.qwnote.paas.detail.rpc.model.SpeakerAudioPreviewModel

/**
 * uuid is preferred over fallbackUuid, which is used only when uuid is blank. A non-blank context
 * is checked first and rejects the response even when data is present.
 */
private fun completeDetail(
    v: MinutesTaskDetailModelV2,
    uuid: String,
    fallbackUuid: String,
    callback: QNCallback<MinutesDetail>,
) {
    if (!v.context.isNullOrBlank()) {
        return reportError(callback, "-4", "detail response contains unsupported authorization context")
    }

    val data = v.data ?: return reportError(callback, "-4", "detail response data is empty")
    val taskUuid = uuid.ifBlank { fallbackUuid }
    if (taskUuid.isBlank()) {
        return reportError(callback, "-4", "detail response taskUuid is empty")
    }
    val tabs = v.tabList?.tabInfoList.orEmpty()
    // This writes into the response's data object in place, so the caller's PortalTaskModel ends
    // up carrying the resolved uuid.
    if (data.uuid.isNullOrBlank() && taskUuid.isNotBlank()) {
        data.uuid = taskUuid
    }
    callback.onSuccess(MinutesDetail(data, tabs))
}

private fun deliverDetail(model: MinutesDetailByMinuteIdRspModel, callback: QNCallback<MinutesDetail>) {
    val taskDetail = model.minutesTaskDetail
        ?: return reportError(callback, "-4", "minutesTaskDetail is empty")
    // If taskUuid is null and data.uuid is "t1", the task uuid becomes "t1". If both are missing,
    // completeDetail reports "-4".
    completeDetail(taskDetail, model.taskUuid ?: "", taskDetail.data?.uuid ?: "", callback)
}

private fun deliverTranscriptPage(model: MinutesParagraphResponseModel, callback: QNCallback<MinutesTranscriptPage>) {
    val paragraphs = model.itemList.orEmpty().map { MinutesParagraph.from(it) }
    val hasNext = model.hasNext == true
    // The cursor is the last paragraph's origin uuid. An empty page gives a null cursor, which is
    // an error only when hasNext is true.
    val nextCursor = paragraphs.lastOrNull()?.originModel?.uuid
    if (hasNext && nextCursor == null) {
        return reportError(callback, "-4", "transcript page hasNext without next cursor")
    }
    // On the final page the cursor is passed as null even when one could be derived.
    callback.onSuccess(MinutesTranscriptPage(paragraphs, nextCursor?.takeIf { hasNext }, hasNext))
}

private fun deliverTranslatePage(model: MinutesParagraphResponseModel, callback: QNCallback<MinutesTranslatePage>) {
    val items = model.itemList.orEmpty()
    // If translationFrom drops any item, the sizes differ and the whole page is rejected rather
    // than delivered in part.
    val translations = items.mapNotNull { MinutesParagraph.translationFrom(it) }
    val hasNext = model.hasNext == true
    // Both cursors come from the last raw item. For example, a last startTime of 12000 gives a
    // next start time of 12001.
    val lastUuid = items.lastOrNull()?.uuid
    // The next page starts right after the last paragraph's start time.
    val nextStartTime = items.lastOrNull()?.startTime?.plus(1L)
    if (translations.size != items.size) {
        return reportError(callback, "-4", "translate page contains paragraph without startTime")
    }
    // Paging on needs both cursors, so a page with hasNext whose last item lacks either one fails.
    if (hasNext && (lastUuid == null || nextStartTime == null)) {
        return reportError(callback, "-4", "translate page hasNext without complete paging cursor")
    }
    callback.onSuccess(
        MinutesTranslatePage(
            translations,
            lastUuid?.takeIf { hasNext },
            nextStartTime?.takeIf { hasNext },
            hasNext
        )
    )
}

private fun notImplementedMessage(name: String): String = "$name is not implemented"

/**
 * Fills a blank uuid the same way completeDetail does, by mutating the receiver, but it never
 * fails.
 */
private fun PortalTaskModel.toDetail(taskUuid: String, tabs: List<MinutesDetailPageTabModel>): MinutesDetail {
    if (uuid.isNullOrBlank() && taskUuid.isNotBlank()) {
        uuid = taskUuid
    }
    return MinutesDetail(this, tabs)
}

private fun SpeakerAudioPreviewModel?.toDomainModel(): MinutesSpeakerAudioPreview? {
    if (this == null) return null
    // A preview is kept only when the trimmed url is non-empty, start is not negative and end is
    // strictly after start. For example, start 5000 with end 5000 yields null.
    val previewUrl = url.orEmpty().trim()
    val start = startTime ?: return null
    val end = endTime ?: return null
    if (previewUrl.isEmpty() || start < 0L || end <= start) return null
    return MinutesSpeakerAudioPreview(previewUrl, start, end)
}

/**
 * Ids have the form prefix:start:index, so "m1" with beginTime 3000 at index 2 gives "m1:3000:2".
 * The index counts every keypoint, including skipped ones, which keeps ids distinct when start
 * times repeat.
 */
private fun MeetingBriefResponse.toMinutesChapters(idPrefix: String): List<MinutesChapter> =
    keypoints.orEmpty().mapIndexedNotNull { index, keypoint ->
        // Falls back to the keypoint's value when it has no topic.
        val title = keypoint.topic.orEmpty().trim().ifBlank { keypoint.value.orEmpty().trim() }
        if (title.isBlank()) {
            null
        } else {
            // A missing beginTime becomes 0, and negative values are clamped to 0.
            val startTime = keypoint.beginTime?.toLong()?.coerceAtLeast(0L) ?: 0L
            MinutesChapter("$idPrefix:$startTime:$index", title, startTime)
        }
    }

private fun MinutesTranscriptFeedback.toProtocolFeedbackType(): Int = when (this) {
    MinutesTranscriptFeedback.LIKE -> 1
    MinutesTranscriptFeedback.DISLIKE -> 2
    MinutesTranscriptFeedback.NONE -> 3
}

/**
 * Any value other than 1 or 2, including 3 and null, maps to NONE, so NONE survives the round trip
 * through 3.
 */
private fun Int?.toTranscriptFeedback(): MinutesTranscriptFeedback = when (this) {
    1 -> MinutesTranscriptFeedback.LIKE
    2 -> MinutesTranscriptFeedback.DISLIKE
    else -> MinutesTranscriptFeedback.NONE
}

/**
 * Returns Unit, so callers can write return reportError(...) to report and stop in one step.
 */
private fun <T> reportError(callback: QNCallback<T>, code: String, reason: String) {
    callback.onException(QNError(code, reason))
}
