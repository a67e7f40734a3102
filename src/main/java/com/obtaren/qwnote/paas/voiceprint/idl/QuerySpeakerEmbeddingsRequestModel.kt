/*
 * Query request carrying only a uuid, which decode sets from index 1; other indices are ignored.
 */
package com.obtaren.qwnote.paas.voiceprint.idl

import app.codec.Decodable
import app.codec.FieldIndex

/**
 * 查询说话人 embedding 请求。
 *
 * 说明：
 * - 只传控制面参数，不携带任何音频数据。
 */
class QuerySpeakerEmbeddingsRequestModel(
    @JvmField
    @FieldIndex(1)
    var uuid: String = ""
) : Decodable {
    override fun decode(idx: Int, value: Any?) {
        when (idx) {
            1 -> uuid = value as String
        }
    }
}
