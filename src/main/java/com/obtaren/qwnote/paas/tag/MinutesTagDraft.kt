package com.obtaren.qwnote.paas.tag

/** 创建或更新纪要标签时提交的表单模型。 */
data class MinutesTagDraft(
    val displayName: String,
    val autoMatch: Boolean,
    val description: String = ""
)
