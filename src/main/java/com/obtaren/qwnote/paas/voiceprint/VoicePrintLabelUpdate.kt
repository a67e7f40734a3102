/*
 * Result of a label update, saying only whether a merge happened.
 */
package com.obtaren.qwnote.paas.voiceprint

data class VoicePrintLabelUpdate(
    val merged: Boolean,
)
