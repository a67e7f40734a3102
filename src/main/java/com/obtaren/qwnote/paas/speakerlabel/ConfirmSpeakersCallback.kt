/*
 * Moves the speaker-confirmation callback back onto impl's task queue through submitTask. Any
 * success, accepted or not, becomes a ConfirmSpeakersResult. An exception is logged here and
 * becomes a ConfirmSpeakersCleanup, so confirmKey is released on both paths.
 */
package com.obtaren.qwnote.paas.speakerlabel

import com.obtaren.qwnote.base.api.QNTrace
import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError

internal class ConfirmSpeakersCallback(
    private val impl: MinutesSpeakerLabelServiceImpl,
    private val confirmKey: String,
    private val taskUuid: String,
    private val speakers: List<String>,
) : QNCallback<Boolean> {
    override fun onSuccess(value: Boolean) {
        impl.submit(ConfirmSpeakersResult(impl, confirmKey, value, taskUuid, speakers))
    }

    override fun onException(error: QNError) {
        QNTrace.w("Quabezo", "MinutesSpeakerLabel", "speaker confirmation failed task=$taskUuid code=${error.code}")
        impl.submit(ConfirmSpeakersCleanup(impl, confirmKey))
    }
}
