/*
 * Holds the options for generating minutes: templates, model names, source languages and a
 * speakerDiarization flag. decode sets them from indices 1 to 4.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models

import app.codec.Decodable
import app.codec.FieldIndex

/**
 * 生成妙记的配置信息
 */
class GenerateMinutesConfigDTO : Decodable {

    @FieldIndex(1)
    var minutesTemplates: List<MinutesTemplateDTO>? = null

    @FieldIndex(2)
    var llmModels: List<String>? = null

    @FieldIndex(3)
    var sourceLanguages: List<String>? = null

    @FieldIndex(4)
    var speakerDiarization :Boolean? = null

    override fun decode(idx: Int, value: Any?) {
        when(idx) {
            1 -> minutesTemplates = value as List<MinutesTemplateDTO>
            2 -> llmModels = value as List<String>
            3 -> sourceLanguages = value as List<String>
            // A null or non-Boolean value makes this cast throw.
            4 -> speakerDiarization = value as Boolean
        }
    }
}
