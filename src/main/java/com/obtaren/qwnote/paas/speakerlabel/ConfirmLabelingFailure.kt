/*
 * Runs after a failed automatic-labeling confirmation. It releases the pair from
 * impl.confirmedRecognitions and logs the error code, and writes no tracked-task state.
 */
package com.obtaren.qwnote.paas.speakerlabel

import com.obtaren.qwnote.base.api.QNTrace
import com.obtaren.qwnote.base.utils.QNError

internal class ConfirmLabelingFailure(
    private val impl: MinutesSpeakerLabelServiceImpl,
    private val pair: Pair<String, String>,
    private val taskUuid: String,
    private val error: QNError,
) : () -> Unit {
    override fun invoke() {
        impl.confirmedRecognitions.remove(pair)
        QNTrace.w("Quabezo", "MinutesSpeakerLabel", "automatic labeling confirmation failed task=$taskUuid code=${error.code}")
    }
}
