/*
 * Finishes a successful manual label. It records in the voice print service that this person used
 * the label, then passes the response model to the caller. The usage is always recorded before the
 * callback fires.
 */
package com.obtaren.qwnote.paas.speakerlabel

import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesBatchUpdateParagraphNickNameResponseModel
import com.obtaren.qwnote.paas.voiceprint.VoicePrintPerson

internal class ManualLabelSuccess(
    private val impl: MinutesSpeakerLabelServiceImpl,
    private val person: VoicePrintPerson,
    private val label: String,
    private val callback: QNCallback<MinutesBatchUpdateParagraphNickNameResponseModel>,
    private val model: MinutesBatchUpdateParagraphNickNameResponseModel,
) : () -> Unit {
    override fun invoke() {
        impl.voicePrintService.recordLabelUsage(person, label)
        callback.onSuccess(model)
    }
}
