/*
 * Reports the outcome of one request: a response, or a code with a message.
 */
package com.obtaren.qwnote.rpc

interface LiteRpcCallback {
    fun onSuccess(response: LiteRpcResponse)

    fun onFailure(
        code: Int,
        message: String,
    )
}
