/*
 * Describes a PCM stream by codec name, sample rate, channel count and bit depth.
 */
package com.obtaren.qwnote.paas.record

data class RealtimeAudioFormat(
    val codec: String,
    val sampleRate: Int,
    val channels: Int,
    val bitsPerSample: Int
)
