package com.obtaren.qwnote.paas.voiceprint.idl

/**
 * 个人声纹 embedding。
 *
 * @param requestId 请求标识。
 * @param operation 操作类型。
 * @param status 状态。
 * @param labeledUid 标注到的用户 uid。
 * @param version 向量版本号。
 * @param dimension 向量维度。
 * @param vector 声纹向量。
 * @param expiresAtMs 向量过期时间（毫秒时间戳）。
 */
class SelfVoicePrintEmbedding(
    val requestId: String,
    val operation: String,
    val status: String,
    val labeledUid: String?,
    val version: String,
    val dimension: Int,
    val vector: List<Double>,
    val expiresAtMs: Long
)
