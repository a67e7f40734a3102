/*
 * Declares the speaker-labeling contract for minutes: manual labeling submits a batch paragraph
 * nickname update, while automatic labeling starts from a minutes detail and reports a voice-print
 * match result.
 */
package com.obtaren.qwnote.paas.speakerlabel

import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.paas.detail.model.MinutesDetail
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesBatchUpdateParagraphNickNameRequestModel
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesBatchUpdateParagraphNickNameResponseModel

interface MinutesSpeakerLabelService {
    fun close()
    fun recover()
    fun manualLabel(
        request: MinutesBatchUpdateParagraphNickNameRequestModel,
        callback: QNCallback<MinutesBatchUpdateParagraphNickNameResponseModel>
    )

    /**
     * The callback defaults to null, so callers may trigger auto labeling without receiving the
     * match result.
     */
    fun autoLabel(
        detail: MinutesDetail,
        callback: QNCallback<VoicePrintMatchResult>? = null
    )
}
