/*
 * Handles the answer to a speaker confirmation. The key leaves confirmingSpeakers in every case.
 * Only an accepted answer logs the speaker count and calls completeConfirmation for that key.
 */
package com.obtaren.qwnote.paas.speakerlabel

import com.obtaren.qwnote.base.api.QNTrace

internal class ConfirmSpeakersResult(
    private val impl: MinutesSpeakerLabelServiceImpl,
    private val confirmKey: String,
    private val accepted: Boolean,
    private val taskUuid: String,
    private val speakers: List<String>,
) : () -> Unit {
    override fun invoke() {
        impl.confirmingSpeakers.remove(confirmKey)
        if (accepted) {
            QNTrace.i("Quabezo", "MinutesSpeakerLabel", "speaker receipt confirmed task=$taskUuid count=${speakers.size}")
            impl.completeConfirmation(confirmKey)
        } else {
            QNTrace.w("Quabezo", "MinutesSpeakerLabel", "speaker confirmation not accepted task=$taskUuid")
        }
    }
}
