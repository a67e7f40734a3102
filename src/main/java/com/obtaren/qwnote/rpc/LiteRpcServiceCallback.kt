/*
 * Delivers either a typed result or an error code with an optional cause.
 */
package com.obtaren.qwnote.rpc

interface LiteRpcServiceCallback<T> {
    fun onSuccess(result: T)
    fun onException(code: String, reason: String?, throwable: Throwable?)
}
