package com.obtaren.qwnote.paas.tag

/** 纪要标签摘要模型。 */
data class MinutesTag(
    val id: String,
    val displayName: String,
    val recommended: Boolean,
    val editable: Boolean
)
