/*
 * Language entry for realtime translation; display fields default to empty strings.
 */
package com.obtaren.qwnote.quabezo.realtime

data class QuabezoRealtimeLanguage(
    val key: String,
    val commerceAvailable: Boolean,
    val name: String = "",
    val nativeName: String = "",
    val tips: String = "",
    val matchId: String = ""
)
