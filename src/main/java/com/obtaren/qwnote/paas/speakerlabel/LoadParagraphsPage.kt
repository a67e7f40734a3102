/*
 * Processes one fetched transcript page by appending its paragraphs to the shared accumulator. It
 * then finishes, fails, or asks impl to load the next page. The seen set of cursors persists
 * across pages, so a cursor that cycles ends paging with an error instead of looping forever.
 */
package com.obtaren.qwnote.paas.speakerlabel

import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.paas.detail.model.MinutesParagraph
import com.obtaren.qwnote.paas.detail.model.MinutesTranscriptPage

internal class LoadParagraphsPage(
    private val list: MutableList<MinutesParagraph>,
    private val page: MinutesTranscriptPage,
    private val callback: QNCallback<List<MinutesParagraph>>,
    private val seen: MutableSet<Long>,
    private val impl: MinutesSpeakerLabelServiceImpl,
    private val fallbackStartMs: Long,
    private val taskUuid: String,
) : () -> Unit {
    override fun invoke() {
        list.addAll(page.paragraphs)
        val cursor = page.nextCursor
        if (!page.hasNext) {
            callback.onSuccess(list)
        } else if (cursor == null || !seen.add(cursor)) {
            callback.onException(impl.localError("transcript cursor is missing or repeated"))
        } else {
            val lastStart = page.paragraphs.lastOrNull()?.startMs ?: fallbackStartMs
            // Start just after the last paragraph without overflowing
            val nextStart = if (lastStart == Long.MAX_VALUE) lastStart else lastStart + 1L
            impl.loadAutomaticParagraphs(taskUuid, cursor, nextStart, seen, list, callback)
        }
    }
}
