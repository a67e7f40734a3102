/*
 * Handles a failed speaker query. Only when impl.resumeSpeakerQuery returns false do the task's
 * pending query callbacks receive the error with null embeddings.
 */
package com.obtaren.qwnote.paas.speakerlabel

import com.obtaren.qwnote.base.utils.QNError

internal class QuerySpeakersFailure(
    private val impl: MinutesSpeakerLabelServiceImpl,
    private val taskUuid: String,
    private val error: QNError,
) : () -> Unit {
    override fun invoke() {
        if (!impl.resumeSpeakerQuery(taskUuid)) {
            impl.notifyQueryCallbacks(taskUuid, value = null, error = error)
        }
    }
}
