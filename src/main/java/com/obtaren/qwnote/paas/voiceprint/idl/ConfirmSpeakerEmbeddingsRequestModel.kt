/*
 * Carries the identifiers for confirming speaker embeddings of a recognition batch; decode assigns
 * each incoming value to the field whose FieldIndex matches idx.
 */
package com.obtaren.qwnote.paas.voiceprint.idl

import app.codec.Decodable
import app.codec.FieldIndex

/**
 * 确认说话人 embedding 请求。
 *
 * 说明：
 * - 只包含控制面参数，不包含任何音频数据。
 */
class ConfirmSpeakerEmbeddingsRequestModel(
    @JvmField
    @FieldIndex(1)
    var uuid: String = "",

    @JvmField
    @FieldIndex(2)
    var recognitionBatchId: String = "",

    @JvmField
    @FieldIndex(3)
    var speakerList: List<String> = emptyList()
) : Decodable {
    override fun decode(idx: Int, value: Any?) {
        when (idx) {
            // These casts are non-null, so a null or non-String value for a known index throws.
            1 -> uuid = value as String
            2 -> recognitionBatchId = value as String
            3 -> {
                @Suppress("UNCHECKED_CAST")
                speakerList = value as List<String>
            }
        }
    }
}
