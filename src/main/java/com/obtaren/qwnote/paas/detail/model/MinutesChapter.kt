package com.obtaren.qwnote.paas.detail.model

/** 章节列表项，[startMs] 为章节开始时间（毫秒）。 */
data class MinutesChapter(
    val chapterId: String,
    val title: String,
    val startMs: Long,
)
