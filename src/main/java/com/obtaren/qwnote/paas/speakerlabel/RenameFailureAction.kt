/*
 * Logs one failed automatic rename and moves the chain on to the next match instead of stopping
 * it. The failed flag is passed as true and carries forward, so RenameCommitAction will not set
 * recognitionPending when it commits the last match.
 */
package com.obtaren.qwnote.paas.speakerlabel

import com.obtaren.qwnote.base.api.QNTrace
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.paas.detail.model.MinutesParagraph

internal class RenameFailureAction(
    private val taskUuid: String,
    private val error: QNError,
    private val service: MinutesSpeakerLabelServiceImpl,
    private val recognitionBatchId: String,
    private val matches: List<VoicePrintResolvedMatch>,
    private val paragraphs: List<MinutesParagraph>,
    private val index: Int
) : Function0<Unit> {
    override fun invoke() {
        QNTrace.w("Quabezo", "MinutesSpeakerLabel", "automatic rename failed task=$taskUuid code=${error.code}")
        service.submitAutomaticRenames(taskUuid, recognitionBatchId, matches, paragraphs, index + 1, true)
    }
}
