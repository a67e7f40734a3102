/*
 * Exposes impl.receiveEmbedding as a two-argument function value. It forwards each voice-print
 * embedding event and its callback unchanged.
 */
package com.obtaren.qwnote.paas.speakerlabel

import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.paas.voiceprint.VoicePrintEmbeddingEvent

internal class ReceiveEmbeddingReference(private val impl: MinutesSpeakerLabelServiceImpl) : (VoicePrintEmbeddingEvent, QNCallback<Unit>) -> Unit {
    override fun invoke(event: VoicePrintEmbeddingEvent, callback: QNCallback<Unit>) {
        impl.receiveEmbedding(event, callback)
    }
}
