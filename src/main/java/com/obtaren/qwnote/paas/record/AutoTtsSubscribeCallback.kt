/*
 * Logs the outcome of an auto-TTS subscribe request through MoziRealtimeMinutesBackend.trace,
 * tagging each line with the translation mode and target languages from the config it was built
 * with.
 */
package com.obtaren.qwnote.paas.record

import com.obtaren.qwnote.base.utils.QNError

internal class AutoTtsSubscribeCallback(
    private val config: RealtimeTranslationConfig
) : RealtimeMinutesSettingCallback {
    override fun onSuccess() {
        MoziRealtimeMinutesBackend.trace("[4G][autoTts] subscribe onSuccess mode=${config.mode} targets=${config.targetLanguages}")
    }

    override fun onFailure(error: QNError) {
        MoziRealtimeMinutesBackend.trace("[4G][autoTts] subscribe onFailure code=${error.code} message=${error.reason} mode=${config.mode} targets=${config.targetLanguages}")
    }
}
