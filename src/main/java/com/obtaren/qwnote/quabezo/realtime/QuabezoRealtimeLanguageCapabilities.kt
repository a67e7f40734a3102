/*
 * Bundles the default source, the source, target and bidirectional language lists, and a message
 * for when realtime translation is unavailable.
 */
package com.obtaren.qwnote.quabezo.realtime

data class QuabezoRealtimeLanguageCapabilities(
    val defaultSourceLanguage: String,
    val sourceLanguages: List<QuabezoRealtimeLanguage>,
    val targetLanguages: List<QuabezoRealtimeLanguage>,
    val bidirectionalLanguages: List<QuabezoRealtimeLanguage>,
    val unavailableMessage: String
)
