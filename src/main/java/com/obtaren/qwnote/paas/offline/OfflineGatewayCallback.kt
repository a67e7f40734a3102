/*
 * Receives one gateway call's outcome: either a typed result or an error code with a message.
 */
package com.obtaren.qwnote.paas.offline

interface OfflineGatewayCallback<T> {
    fun onSuccess(result: T)

    fun onFailure(code: String, message: String)
}
