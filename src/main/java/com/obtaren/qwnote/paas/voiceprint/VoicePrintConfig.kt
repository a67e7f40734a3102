/*
 * Immutable voiceprint configuration: three flags and a non-null readText.
 */
package com.obtaren.qwnote.paas.voiceprint

data class VoicePrintConfig(
    val enabled: Boolean,
    val hasRecord: Boolean,
    val readText: String,
    val hitGray: Boolean
)
