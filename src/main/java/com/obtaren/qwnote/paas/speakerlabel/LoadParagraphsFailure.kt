/*
 * Delivers a transcript page-load error to the caller's callback. It runs as a task queued through
 * submitTask rather than directly from the RPC result.
 */
package com.obtaren.qwnote.paas.speakerlabel

import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.paas.detail.model.MinutesParagraph

internal class LoadParagraphsFailure(
    private val callback: QNCallback<List<MinutesParagraph>>,
    private val error: QNError,
) : () -> Unit {
    override fun invoke() {
        callback.onException(error)
    }
}
