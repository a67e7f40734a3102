/*
 * Describes one call: the target uri, raw body bytes, headers and an optional per-request timeout.
 */
package com.obtaren.qwnote.rpc

data class LiteRpcRequest(
    val uri: String,
    val payload: ByteArray = ByteArray(0),
    val headers: Map<String, String> = emptyMap(),
    val timeoutMs: Long? = null,
)
