/*
 * Holds a task UUID, an optional recognition batch id and a string-to-string speakers map.
 */
package com.obtaren.qwnote.paas.speakerlabel

class VoicePrintMatchResult(
    val taskUuid: String,
    val recognitionBatchId: String?,
    val speakers: Map<String, String>
)
