/*
 * Wraps service.recoverOnWorker() as a no-argument function that can be passed around.
 */
package com.obtaren.qwnote.paas.speakerlabel

internal class RecoverOnWorkerReference(private val service: MinutesSpeakerLabelServiceImpl) : Function0<Unit> {
    override fun invoke() {
        service.recoverOnWorker()
    }
}
