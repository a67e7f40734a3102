/*
 * Describes one translation target language by its key, its native and localized names, and
 * whether it is available.
 */
package com.obtaren.qwnote.paas.detail.model

data class MinutesTranslateLanguage(
    val key: String,
    val nativeName: String,
    val localizedName: String,
    val available: Boolean,
)
