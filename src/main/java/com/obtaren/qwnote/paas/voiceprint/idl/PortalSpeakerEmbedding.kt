package com.obtaren.qwnote.paas.voiceprint.idl

/**
 * 说话人 embedding 明细。
 *
 * @param speaker 说话人标识。
 * @param version 向量版本号。
 * @param dimension 向量维度。
 * @param vector 声纹向量。
 * @param expiresAtMs 该向量的过期时间（毫秒）。
 */
class PortalSpeakerEmbedding(
    val speaker: String,
    val version: String,
    val dimension: Int,
    val vector: List<Double>,
    val expiresAtMs: Long
)
