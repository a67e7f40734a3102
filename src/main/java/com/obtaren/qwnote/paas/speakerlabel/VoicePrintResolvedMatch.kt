/*
 * Carries one chosen match; labeledUid may be null for custom persons.
 */
package com.obtaren.qwnote.paas.speakerlabel

class VoicePrintResolvedMatch(
    val speaker: String,
    val referenceKey: String,
    val labeledUid: String?,
    val labeledNick: String,
    val isCustom: Boolean
)
