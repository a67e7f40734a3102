/*
 * Converts decoded voiceprint items into non-null business embeddings and returns null instead of
 * throwing when required data is missing. Both converters take status as a parameter that defaults
 * to the item's own, so a caller can override it.
 */
package com.obtaren.qwnote.paas.voiceprint.idl

/**
 * 转换个人声纹记录模型为业务模型。
 *
 * 必填字段缺失或向量中含 null 时返回 null；向量缺失时视为空列表。
 */
fun SelfVoicePrintItemModel.toEmbedding(status: String? = this.status): SelfVoicePrintEmbedding? {
    val requestId = requestId ?: return null
    val operation = operation ?: return null
    // Either a null override or a null item status makes the result null.
    val status = status ?: return null
    val labeledUid = labeledUid
    // Version may be null in the source but is non-null in the result, so null is replaced with an
    // empty string.
    val version = version.orEmpty()
    val dimension = dimension
    // Because map is inline, `return null` inside it leaves the whole function. For example, [0.1,
    // null] yields null, while a null vector yields an empty list.
    val vector = (vector ?: emptyList()).map { it ?: return null }
    val expiresAtMs = expiresAtMs
    return SelfVoicePrintEmbedding(
        requestId = requestId,
        operation = operation,
        status = status,
        labeledUid = labeledUid,
        version = version,
        dimension = dimension,
        vector = vector,
        expiresAtMs = expiresAtMs
    )
}

/**
 * 转换声纹标签项模型为业务模型。
 *
 * 必填字段缺失或向量中含 null 时返回 null；向量缺失时视为空列表。
 */
fun VoicePrintLabelItemModel.toEmbedding(status: String? = this.status): VoicePrintLabelEmbedding? {
    val labelKey = labelKey ?: return null
    val requestId = requestId ?: return null
    // labeledUid, labeledNick and the pending fields may stay null and are copied as they are.
    val labeledUid = labeledUid
    val labeledNick = labeledNick
    val isCustom = isCustom ?: return null
    val status = status ?: return null
    val version = version.orEmpty()
    val dimension = dimension
    val vector = (vector ?: emptyList()).map { it ?: return null }
    val expiresAtMs = expiresAtMs
    val pendingRequestId = pendingRequestId
    val pendingStatus = pendingStatus
    return VoicePrintLabelEmbedding(
        labelKey = labelKey,
        requestId = requestId,
        labeledUid = labeledUid,
        labeledNick = labeledNick,
        isCustom = isCustom,
        status = status,
        version = version,
        dimension = dimension,
        vector = vector,
        expiresAtMs = expiresAtMs,
        pendingRequestId = pendingRequestId,
        pendingStatus = pendingStatus
    )
}
