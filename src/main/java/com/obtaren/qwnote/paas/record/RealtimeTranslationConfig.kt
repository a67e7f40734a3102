/*
 * Picks a translation mode and languages: off by default, with source "multilingual" and no
 * targets.
 */
package com.obtaren.qwnote.paas.record

data class RealtimeTranslationConfig(
    val mode: RealtimeTranslationMode = RealtimeTranslationMode.OFF,
    val sourceLanguage: String = "multilingual",
    val targetLanguages: List<String> = emptyList(),
)
