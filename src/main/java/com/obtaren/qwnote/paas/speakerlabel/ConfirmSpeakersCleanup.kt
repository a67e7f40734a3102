/*
 * Removes confirmKey from impl.confirmingSpeakers after a failed speaker confirmation and does
 * nothing else.
 */
package com.obtaren.qwnote.paas.speakerlabel

internal class ConfirmSpeakersCleanup(
    private val impl: MinutesSpeakerLabelServiceImpl,
    private val confirmKey: String,
) : () -> Unit {
    override fun invoke() {
        impl.confirmingSpeakers.remove(confirmKey)
    }
}
