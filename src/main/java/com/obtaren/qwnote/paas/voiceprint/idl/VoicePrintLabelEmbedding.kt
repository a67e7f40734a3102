package com.obtaren.qwnote.paas.voiceprint.idl

/**
 * 声纹标签 embedding。
 *
 * @param labelKey 标签 key。
 * @param requestId embedding 的请求 id。
 * @param labeledUid 绑定的用户 uid。
 * @param labeledNick 该标签昵称。
 * @param isCustom 是否自定义标签。
 * @param status embedding 的状态。
 * @param version embedding 的版本号。
 * @param dimension embedding 的维度。
 * @param vector embedding 的向量。
 * @param expiresAtMs embedding 的过期时间（毫秒）。
 * @param pendingRequestId 待确认 embedding 请求 id。
 * @param pendingStatus 待确认 embedding 状态。
 */
class VoicePrintLabelEmbedding(
    val labelKey: String,
    val requestId: String,
    val labeledUid: String?,
    val labeledNick: String?,
    val isCustom: Boolean,
    val status: String,
    val version: String,
    val dimension: Int,
    val vector: List<Double>,
    val expiresAtMs: Long,
    val pendingRequestId: String? = null,
    val pendingStatus: String? = null
)
