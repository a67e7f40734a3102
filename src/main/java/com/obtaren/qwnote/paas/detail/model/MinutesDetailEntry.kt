package com.obtaren.qwnote.paas.detail.model

/**
 * 进入录音详情时携带的业务主键。
 */
data class MinutesDetailEntry(
    val taskUuid: String = "",
    val shortMinuteId: String = "",
)
