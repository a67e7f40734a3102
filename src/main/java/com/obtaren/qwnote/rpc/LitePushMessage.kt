package com.obtaren.qwnote.rpc

/**
 * LitePush message wrapper.
 */
data class LitePushMessage(
    val uri: String,
    val payload: ByteArray = ByteArray(0),
    val headers: Map<String, String> = emptyMap()
)
