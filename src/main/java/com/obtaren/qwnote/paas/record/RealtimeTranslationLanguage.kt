/*
 * Describes one translation language by key and name; optional texts default empty, and
 * commerceAvailable defaults to true.
 */
package com.obtaren.qwnote.paas.record

data class RealtimeTranslationLanguage(
    val key: String,
    val name: String,
    val nativeName: String = "",
    val tips: String = "",
    val matchId: String = "",
    val commerceAvailable: Boolean = true,
)
