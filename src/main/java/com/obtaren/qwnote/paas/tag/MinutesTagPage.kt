package com.obtaren.qwnote.paas.tag

/** 首页标签结果模型。 */
data class MinutesTagPage(
    val tags: List<MinutesTag>,
    val maxUserTagCount: Int
)
