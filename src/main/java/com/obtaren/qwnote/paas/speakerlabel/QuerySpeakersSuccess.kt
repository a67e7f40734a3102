/*
 * Handles returned speaker embeddings. Only when impl.resumeSpeakerQuery returns false are they
 * passed to handleSpeakerResults for this task.
 */
package com.obtaren.qwnote.paas.speakerlabel

import com.obtaren.qwnote.paas.voiceprint.idl.PortalSpeakerEmbeddings

internal class QuerySpeakersSuccess(
    private val impl: MinutesSpeakerLabelServiceImpl,
    private val taskUuid: String,
    private val embeddings: PortalSpeakerEmbeddings,
) : () -> Unit {
    override fun invoke() {
        if (!impl.resumeSpeakerQuery(taskUuid)) {
            impl.handleSpeakerResults(taskUuid, embeddings)
        }
    }
}
