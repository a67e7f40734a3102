package com.obtaren.qwnote.quabezo

/**
 * 生成纪要配置。
 */
data class QuabezoGenerateMinutesConfig(
    val minutesTemplates: List<QuabezoMinutesTemplate>,
    val llmModels: List<String>,
    val sourceLanguages: List<String>,
    val speakerDiarization: Boolean,
)
