/*
 * Carries the result of a minutes-configuration query: one GenerateMinutesConfigDTO, set by decode
 * at index 1, with other indices ignored.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models

import app.codec.Decodable
import app.codec.FieldIndex

class GenerateMinutesConfigQueryResultModel : Decodable {

    /**
     * 生成妙记配置
     */
    @FieldIndex(1)
    var generateMinutesConfig: GenerateMinutesConfigDTO? = null

    override fun decode(idx: Int, value: Any?) {
        when(idx) {
            1 -> generateMinutesConfig = value as GenerateMinutesConfigDTO
        }
    }
}
