/*
 * Immutable snapshot of the device audio source and Bluetooth A2DP/SCO profile states, with
 * derived call and media-waiting flags computed from it.
 */
package com.obtaren.qwnote.quabezo.audio

import com.obtaren.qwnote.quabezo.AudioSourceInfo

data class QuabezoAudioState(
    val source: AudioSourceInfo? = null,
    val a2dpState: String? = null,
    val scoState: String? = null
) {
    /**
     * Uses audioSourceSwitch unless it is 0, then falls back to audioSource; for example switch 0
     * and source 2 give 2.
     */
    val effectiveSource: Int?
        get() = source?.let { it.audioSourceSwitch.takeIf { value -> value != 0 } ?: it.audioSource }

    val inCall: Boolean
        get() = isCallSource(effectiveSource)

    /**
     * False while a2dpState is still unknown (null), so only a known non-streaming A2DP state with
     * a media source counts as waiting.
     */
    val waitingForMedia: Boolean
        get() = effectiveSource == MEDIA && a2dpState?.let { it != "streaming" } == true

    companion object {
        const val AMBIENT = 1
        const val MEDIA = 2
        const val MIXED = 3
        const val CALL_REMOTE = 4
        const val CALL_LOCAL = 8
        const val CALL_BOTH = 12

        fun isCallSource(source: Int?): Boolean =
            source == CALL_REMOTE || source == CALL_LOCAL || source == CALL_BOTH
    }
}
