/*
 * Holds a keyed, versioned voiceprint vector and its stated dimension.
 */
package com.obtaren.qwnote.paas.voiceprint

class VoicePrintVector(
    val key: String,
    val version: String,
    val dimension: Int,
    val vector: List<Double>
)
