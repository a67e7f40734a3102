/*
 * Receives the transcript paragraphs that automatic renaming needs, then starts the rename chain
 * at match index 0 with no failure recorded. If loading fails, the pending key is removed from
 * service.startedRenames so that a later attempt for the same key can start again, and the error
 * code is logged.
 */
package com.obtaren.qwnote.paas.speakerlabel

import com.obtaren.qwnote.base.api.QNTrace
import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.paas.detail.model.MinutesParagraph

internal class StartAutomaticRenamesCallback(
    private val service: MinutesSpeakerLabelServiceImpl,
    private val taskUuid: String,
    private val recognitionBatchId: String,
    private val matches: List<VoicePrintResolvedMatch>,
    private val pendingKey: Pair<String, String>
) : QNCallback<List<MinutesParagraph>> {
    override fun onException(error: QNError) {
        service.startedRenames.remove(pendingKey)
        QNTrace.w("Quabezo", "MinutesSpeakerLabel", "automatic transcript load failed task=$taskUuid code=${error.code}")
    }

    override fun onSuccess(value: List<MinutesParagraph>) {
        service.submitAutomaticRenames(taskUuid, recognitionBatchId, matches, value, 0, false)
    }
}
