package com.obtaren.qwnote.paas.tag

/** 纪要标签详情模型。 */
data class MinutesTagDetail(
    val id: String,
    val displayName: String,
    val autoMatch: Boolean,
    val description: String
)
