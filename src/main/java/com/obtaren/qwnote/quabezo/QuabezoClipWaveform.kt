/*
 * Immutable pairing of a duration with a list of float amplitude values.
 */
package com.obtaren.qwnote.quabezo

data class QuabezoClipWaveform(
    val durationMs: Long,
    val amplitudes: List<Float>
)
