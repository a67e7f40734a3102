/*
 * Query result for a recognition batch that holds whether a voiceprint was recognized and the
 * per-speaker entries; decode sets each nullable field by index.
 */
package com.obtaren.qwnote.paas.voiceprint.idl

import app.codec.Decodable
import app.codec.FieldIndex

/**
 * 说话人 embedding 查询结果。
 */
class SpeakerEmbeddingsResultModel : Decodable {
    /**
     * 识别批次标识。
     */
    @JvmField
    @FieldIndex(1)
    var recognitionBatchId: String? = null

    /**
     * Null means the flag was absent, which is distinct from false.
     */
    @JvmField
    @FieldIndex(2)
    var voicePrintRecognized: Boolean? = null

    @JvmField
    @FieldIndex(3)
    var speakerList: List<SpeakerEmbeddingItemModel>? = null

    override fun decode(idx: Int, value: Any?) {
        when (idx) {
            1 -> recognitionBatchId = value as String?
            2 -> voicePrintRecognized = value as Boolean?
            3 -> {
                // List elements are not checked at this cast.
                @Suppress("UNCHECKED_CAST")
                speakerList = value as List<SpeakerEmbeddingItemModel>?
            }
        }
    }
}
