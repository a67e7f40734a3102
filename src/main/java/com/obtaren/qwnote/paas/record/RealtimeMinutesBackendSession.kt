/*
 * Declares the control surface a realtime minutes backend implements: lifecycle calls (start,
 * pause, resume, cancel, finish) and audio writes. Voice broadcast features have defaults that
 * report failure through their callbacks, so a backend without them only needs to override the
 * core methods.
 */
package com.obtaren.qwnote.paas.record

import com.obtaren.qwnote.base.utils.QNError

interface RealtimeMinutesBackendSession {
    fun start()

    fun pause()

    fun resume()

    fun cancel()

    fun finish()

    fun writeAudio(data: ByteArray, format: RealtimeAudioFormat): Boolean

    /**
     * The default accepts only a null factory and returns true for it, so clearing the output
     * succeeds while any real factory is refused with false.
     */
    fun setVoicePcmOutputFactory(factory: RealtimeVoicePcmOutputFactory?): Boolean {
        return factory == null
    }

    val supportsVoiceBroadcast: Boolean
        get() = false

    /**
     * These defaults report the unsupported error code synchronously through the callback instead
     * of throwing.
     */
    fun loadVoiceBroadcastOptions(
        config: RealtimeTranslationConfig,
        callback: RealtimeVoiceBroadcastOptionsCallback,
    ) {
        callback.onFailure(ERROR_VOICE_BROADCAST_UNSUPPORTED, "voice broadcast is not supported")
    }

    fun setVoiceBroadcastEnabled(
        enabled: Boolean,
        config: RealtimeTranslationConfig,
        callback: RealtimeMinutesSettingCallback,
        audioOutputMode: AudioOutputMode = AudioOutputMode.DEFAULT,
    ) {
        callback.onFailure(QNError(ERROR_VOICE_BROADCAST_UNSUPPORTED, "voice broadcast is not supported"))
    }

    fun updateVoiceBroadcastSelections(
        config: RealtimeTranslationConfig,
        selections: Map<String, String>,
        callback: RealtimeMinutesSettingCallback,
    ) {
        callback.onFailure(QNError(ERROR_VOICE_BROADCAST_UNSUPPORTED, "voice broadcast is not supported"))
    }

    companion object {
        @Deprecated("")
        const val ERROR_VOICE_BROADCAST_UNSUPPORTED = "realtime_voice_broadcast_unsupported"
    }
}
