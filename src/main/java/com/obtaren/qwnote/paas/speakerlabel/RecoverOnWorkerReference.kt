/*
 * Exposes impl.recoverOnWorker as a plain zero-argument function value.
 */
package com.obtaren.qwnote.paas.speakerlabel

internal class RecoverOnWorkerReference(private val impl: MinutesSpeakerLabelServiceImpl) : () -> Unit {
    override fun invoke() {
        impl.recoverOnWorker()
    }
}
