/*
 * Holds an access token together with the endpoint it applies to.
 */
package com.obtaren.qwnote.rpc

class LiteRpcToken(
    val accessToken: String,
    val endpoint: String,
)
