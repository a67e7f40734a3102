/*
 * Pushed speaker embedding with the same fields as a queried entry plus the recognition batch it
 * belongs to; decode fills nullable fields by FieldIndex, so missing values stay null.
 */
package com.obtaren.qwnote.paas.voiceprint.idl

import app.codec.Decodable
import app.codec.FieldIndex

/**
 * 推送的说话人 embedding。
 */
class SpeakerEmbeddingPushModel : Decodable {
    /**
     * 说话人标识。
     */
    @JvmField
    @FieldIndex(1)
    var speaker: String? = null

    /**
     * 向量版本。
     */
    @JvmField
    @FieldIndex(2)
    var version: String? = null

    /**
     * 向量维度。
     */
    @JvmField
    @FieldIndex(3)
    var dimension: Int? = null

    /**
     * 声纹向量。
     */
    @JvmField
    @FieldIndex(4)
    var vector: List<Double>? = null

    /**
     * 识别批次标识。
     */
    @JvmField
    @FieldIndex(5)
    var recognitionBatchId: String? = null

    /**
     * 向量过期时间（毫秒时间戳）。
     */
    @JvmField
    @FieldIndex(6)
    var expiresAtMs: Long? = null

    override fun decode(idx: Int, value: Any?) {
        when (idx) {
            1 -> speaker = value as String?
            2 -> version = value as String?
            3 -> dimension = value as Int?
            4 -> {
                // Only the List type is checked here; wrong element types surface when the vector
                // is read.
                @Suppress("UNCHECKED_CAST")
                vector = value as List<Double>?
            }
            // Here index 5 is the batch id, whereas in the item model index 5 is the expiry time,
            // so indices apply per class.
            5 -> recognitionBatchId = value as String?
            6 -> expiresAtMs = value as Long?
        }
    }
}
