/*
 * Carries an embedding event name with an optional task UUID and data.
 */
package com.obtaren.qwnote.paas.voiceprint

class VoicePrintEmbeddingEvent(
    val eventName: String,
    val taskUuid: String?,
    val data: String?,
)
