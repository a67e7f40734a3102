/*
 * Receives one transcript page or error and hands it to impl.submitTask, wrapped as a
 * LoadParagraphsPage or a LoadParagraphsFailure. That way, accumulation and the caller's callback
 * run as queued tasks. The shared list, the seen cursors, fallbackStartMs and taskUuid are carried
 * unchanged from page to page.
 */
package com.obtaren.qwnote.paas.speakerlabel

import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.paas.detail.model.MinutesParagraph
import com.obtaren.qwnote.paas.detail.model.MinutesTranscriptPage

internal class LoadParagraphsCallback(
    private val impl: MinutesSpeakerLabelServiceImpl,
    private val list: MutableList<MinutesParagraph>,
    private val callback: QNCallback<List<MinutesParagraph>>,
    private val seen: MutableSet<Long>,
    private val fallbackStartMs: Long,
    private val taskUuid: String,
) : QNCallback<MinutesTranscriptPage> {
    override fun onSuccess(value: MinutesTranscriptPage) {
        impl.submit(
            LoadParagraphsPage(list, value, callback, seen, impl, fallbackStartMs, taskUuid)
        )
    }

    override fun onException(error: QNError) {
        impl.submit(LoadParagraphsFailure(callback, error))
    }
}
