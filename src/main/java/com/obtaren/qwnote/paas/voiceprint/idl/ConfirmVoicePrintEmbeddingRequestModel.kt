/*
 * Single-field request carrying a requestId, filled by decode from index 1.
 */
package com.obtaren.qwnote.paas.voiceprint.idl

import app.codec.Decodable
import app.codec.FieldIndex

/**
 * 确认声纹 embedding 请求。
 */
class ConfirmVoicePrintEmbeddingRequestModel(
    @JvmField
    @FieldIndex(1)
    var requestId: String = ""
) : Decodable {
    override fun decode(idx: Int, value: Any?) {
        when (idx) {
            // A null value throws on this non-null cast.
            1 -> requestId = value as String
        }
    }
}
