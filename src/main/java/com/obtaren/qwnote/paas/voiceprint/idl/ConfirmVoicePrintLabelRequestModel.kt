/*
 * Request pairing a label key with a requestId; decode writes index 1 to labelKey and index 2 to
 * requestId.
 */
package com.obtaren.qwnote.paas.voiceprint.idl

import app.codec.Decodable
import app.codec.FieldIndex

/**
 * 确认声纹标签 embedding 请求。
 */
class ConfirmVoicePrintLabelRequestModel(
    @JvmField
    @FieldIndex(1)
    var labelKey: String = "",

    @JvmField
    @FieldIndex(2)
    var requestId: String = ""
) : Decodable {
    override fun decode(idx: Int, value: Any?) {
        // Unknown indices are skipped.
        when (idx) {
            1 -> labelKey = value as String
            2 -> requestId = value as String
        }
    }
}
