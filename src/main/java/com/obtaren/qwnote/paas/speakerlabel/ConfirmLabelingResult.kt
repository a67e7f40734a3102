/*
 * Applies the outcome of an automatic-labeling confirmation. The pair is always removed from
 * confirmedRecognitions first, and a rejected result is only logged. An accepted result marks the
 * task recognized only if its stored recognitionBatchId still equals this batchId.
 */
package com.obtaren.qwnote.paas.speakerlabel

import com.obtaren.qwnote.base.api.QNTrace

internal class ConfirmLabelingResult(
    private val impl: MinutesSpeakerLabelServiceImpl,
    private val pair: Pair<String, String>,
    private val accepted: Boolean,
    private val taskUuid: String,
    private val batchId: String,
) : () -> Unit {
    override fun invoke() {
        impl.confirmedRecognitions.remove(pair)
        if (!accepted) {
            QNTrace.w("Quabezo", "MinutesSpeakerLabel", "automatic labeling confirmation not accepted task=$taskUuid")
            return
        }
        val current = impl.matchingStore.snapshot().getJSONObject("trackedTasks").optJSONObject(taskUuid)
        // A missing task entry or a differing batch id leaves the store untouched.
        if (current?.optString("recognitionBatchId") == batchId) {
            val writeError = impl.markVoicePrintRecognized(taskUuid, detailRecognized = false)
            if (writeError == null) QNTrace.i("Quabezo", "MinutesSpeakerLabel", "automatic labeling confirmed task=$taskUuid batch=$batchId")
            else QNTrace.w("Quabezo", "MinutesSpeakerLabel", "automatic labeling confirmation write failed task=$taskUuid batch=$batchId error=$writeError")
        }
    }
}
