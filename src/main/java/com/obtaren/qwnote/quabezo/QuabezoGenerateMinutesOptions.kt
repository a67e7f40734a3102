/*
 * Optional minutes-generation settings, turned into a string map that holds only the values
 * actually set.
 */
package com.obtaren.qwnote.quabezo

data class QuabezoGenerateMinutesOptions(
    val minutesTemplateId: String = "",
    val llmModel: String = "",
    val sourceLanguage: String = "",
    val speakerDiarization: String = ""
) {
    /**
     * Blank or whitespace-only fields are left out, so default options give an empty map; with
     * only llmModel set, the map has one entry.
     */
    fun toAttributes(): Map<String, String> = buildMap {
        if (minutesTemplateId.isNotBlank()) put("minutesTemplateId", minutesTemplateId)
        if (llmModel.isNotBlank()) put("llmModel", llmModel)
        if (sourceLanguage.isNotBlank()) put("sourceLanguage", sourceLanguage)
        if (speakerDiarization.isNotBlank()) put("speakerDiarization", speakerDiarization)
    }
}
