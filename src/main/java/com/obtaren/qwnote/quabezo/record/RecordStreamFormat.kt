/*
 * Parses an '@'-separated stream header into codec and audio parameters, falling back to a default
 * for each missing or invalid field.
 */
package com.obtaren.qwnote.quabezo.record

data class RecordStreamFormat(
    val codec: String,
    val inputSampleRate: Int,
    val sampleRate: Int,
    val frameSize: Int,
    val channels: Int,
    val bits: Int,
    val bitRate: Int
) {
    companion object {
        fun parse(header: String?): RecordStreamFormat {
            val parts = header?.split("@").orEmpty()
            // Non-numeric, zero or negative fields take the default; a null header yields pcm,
            // 16000, 48000, 0, 1, 16, 0.
            fun optionalPositiveInt(index: Int, default: Int): Int =
                parts.getOrNull(index)?.trim()?.toIntOrNull()?.takeIf { it > 0 } ?: default
            return RecordStreamFormat(
                codec = parts.getOrNull(0)?.trim()?.ifEmpty { "pcm" } ?: "pcm",
                inputSampleRate = optionalPositiveInt(1, 16000),
                sampleRate = optionalPositiveInt(2, 48000),
                frameSize = optionalPositiveInt(3, 0),
                channels = optionalPositiveInt(4, 1),
                bits = optionalPositiveInt(5, 16),
                bitRate = optionalPositiveInt(6, 0)
            )
        }
    }
}
