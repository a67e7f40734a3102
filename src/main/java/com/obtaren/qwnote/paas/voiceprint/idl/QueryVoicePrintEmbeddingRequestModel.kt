/*
 * Query request for a voiceprint embedding by operation and requestId, filled through decode by
 * FieldIndex.
 */
package com.obtaren.qwnote.paas.voiceprint.idl

import app.codec.Decodable
import app.codec.FieldIndex

/**
 * 查询声纹 embedding 请求。
 */
class QueryVoicePrintEmbeddingRequestModel(
    @JvmField
    @FieldIndex(1)
    var operation: String = "ENROLL",

    @JvmField
    @FieldIndex(2)
    var requestId: String = ""
) : Decodable {
    override fun decode(idx: Int, value: Any?) {
        when (idx) {
            // If index 1 is never decoded, operation keeps its default "ENROLL".
            1 -> operation = value as String
            2 -> requestId = value as String
        }
    }
}
