package com.obtaren.qwnote.rpc

/** 单次请求的结果元数据。 */
data class LiteRpcRequestResult(
    val url: String,
    val mid: String,
    val isSuccess: Boolean,
    val code: Int,
    val message: String = "",
    val payload: String = "",
    val roundTripTimeMs: Long = 0L,
)
