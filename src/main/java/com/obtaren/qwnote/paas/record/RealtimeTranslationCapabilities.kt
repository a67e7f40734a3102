/*
 * Lists the offered source, target and bidirectional languages with the default source key and an
 * optional unavailable message.
 */
package com.obtaren.qwnote.paas.record

data class RealtimeTranslationCapabilities(
    val defaultSourceLanguage: String,
    val sourceLanguages: List<RealtimeTranslationLanguage>,
    val targetLanguages: List<RealtimeTranslationLanguage>,
    val bidirectionalLanguages: List<RealtimeTranslationLanguage>,
    val unavailableMessage: String = "",
)
