/*
 * Optional per-request settings, defaulting to empty strings and an empty map.
 */
package com.obtaren.qwnote.paas.offline

data class OfflineMinutesOptions(
    val sourceLanguage: String = "",
    val templateId: String = "",
    val attributes: Map<String, String> = emptyMap()
)
