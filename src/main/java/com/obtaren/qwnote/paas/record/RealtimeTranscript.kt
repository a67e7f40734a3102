/*
 * Holds one realtime transcript update as an immutable value: recognized text with its timing,
 * plus optional translation fields.
 */
package com.obtaren.qwnote.paas.record

/**
 * Unless given, stableText copies text and translatedStableText copies translatedText, with empty
 * dynamic parts; translationIndex defaults to -1.
 */
data class RealtimeTranscript(
    val sequence: Long,
    val text: String,
    val `final`: Boolean,
    val startMs: Long = 0L,
    val endMs: Long = 0L,
    val stableText: String = text,
    val dynamicText: String = "",
    val translatedText: String = "",
    val translatedStableText: String = translatedText,
    val translatedDynamicText: String = "",
    val isTranslationResult: Boolean = false,
    val translationLanguage: String = "",
    val translationIndex: Long = -1L,
    val translationMode: RealtimeTranslationMode? = null,
    val timestamp: Long? = null,
)
