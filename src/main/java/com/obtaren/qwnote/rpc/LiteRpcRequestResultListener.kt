/*
 * Receives each non-heartbeat request result sent out by the dispatcher.
 */
package com.obtaren.qwnote.rpc

interface LiteRpcRequestResultListener {
    fun onRequestResult(result: LiteRpcRequestResult)
}
