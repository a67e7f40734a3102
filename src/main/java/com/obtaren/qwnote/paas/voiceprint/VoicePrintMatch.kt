/*
 * A scored match; the matcher sets key and similarity and leaves person null.
 */
package com.obtaren.qwnote.paas.voiceprint

class VoicePrintMatch(
    val key: String,
    val similarity: Double,
    val person: VoicePrintPerson? = null,
)
