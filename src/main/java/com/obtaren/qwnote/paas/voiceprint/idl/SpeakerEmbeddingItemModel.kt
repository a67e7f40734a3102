/*
 * Decoded per-speaker embedding entry; every field is nullable, so an absent or null value is
 * stored as null rather than throwing.
 */
package com.obtaren.qwnote.paas.voiceprint.idl

import app.codec.Decodable
import app.codec.FieldIndex

/**
 * 说话人 embedding 条目。
 */
class SpeakerEmbeddingItemModel : Decodable {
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
     * 声纹向量维度。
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
     * 向量过期时间（毫秒时间戳）。
     */
    @JvmField
    @FieldIndex(5)
    var expiresAtMs: Long? = null

    override fun decode(idx: Int, value: Any?) {
        when (idx) {
            1 -> speaker = value as String?
            2 -> version = value as String?
            3 -> dimension = value as Int?
            4 -> {
                // Element types are not verified here; a non-Double element fails only when it is
                // read.
                @Suppress("UNCHECKED_CAST")
                vector = value as List<Double>?
            }
            // Null passes this Long? cast, but a boxed Int would fail it.
            5 -> expiresAtMs = value as Long?
        }
    }
}
