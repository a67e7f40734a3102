/*
 * Decoded record of one personal voiceprint; toEmbedding drops it when requestId, operation or
 * status is null.
 */
package com.obtaren.qwnote.paas.voiceprint.idl

import app.codec.Decodable
import app.codec.FieldIndex

/**
 * 个人声纹条目。
 */
class SelfVoicePrintItemModel : Decodable {
    /**
     * 请求唯一标识。
     */
    @JvmField
    @FieldIndex(1)
    var requestId: String? = null

    /**
     * Required by toEmbedding; a null value makes the conversion return null.
     */
    @JvmField
    @FieldIndex(2)
    var operation: String? = null

    /**
     * toEmbedding uses this status unless the caller passes a different one.
     */
    @JvmField
    @FieldIndex(3)
    var status: String? = null

    /**
     * 标注到的用户 uid。
     */
    @JvmField
    @FieldIndex(4)
    var labeledUid: String? = null

    /**
     * 向量版本。
     */
    @JvmField
    @FieldIndex(5)
    var version: String? = null

    /**
     * 声纹向量的维度。
     */
    @JvmField
    @FieldIndex(6)
    var dimension: Int = 0

    /**
     * 声纹向量。
     */
    @JvmField
    @FieldIndex(7)
    var vector: List<Double?>? = null

    /**
     * 声纹向量过期时间，单位为毫秒。
     */
    @JvmField
    @FieldIndex(8)
    var expiresAtMs: Long = 0


    /**
     * Indices 6 and 8 use non-null casts, so a null value there throws; when they are never
     * decoded, both keep 0.
     */
    override fun decode(idx: Int, value: Any?) {
        when (idx) {
            1 -> requestId = value as String?
            2 -> operation = value as String?
            3 -> status = value as String?
            4 -> labeledUid = value as String?
            5 -> version = value as String?
            6 -> dimension = value as Int
            7 -> {
                // Element types are unchecked at this cast; null elements are allowed here and
                // make toEmbedding return null.
                @Suppress("UNCHECKED_CAST")
                vector = value as List<Double?>?
            }
            // This cast needs a boxed Long; a boxed Int does not pass it.
            8 -> expiresAtMs = value as Long
        }
    }
}
