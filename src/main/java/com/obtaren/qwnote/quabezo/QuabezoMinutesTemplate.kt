package com.obtaren.qwnote.quabezo

/**
 * 智能纪要模板数据。
 *
 * - [templateId] 模板 ID
 * - [title] 模板名称
 * - [description] 模板描述
 * - [category] 模板分类
 * - [iconMediaId] 模板图标的媒体 ID
 * - [recommendRank] 推荐排序，null 表示未给出
 */
data class QuabezoMinutesTemplate(
    val templateId: String,
    val title: String,
    val description: String = "",
    val category: String = "",
    val iconMediaId: String = "",
    val recommendRank: Int? = null,
)
