/*
 * Defines the callback the dispatcher invokes with each new connection state.
 */
package com.obtaren.qwnote.rpc

fun interface LiteRpcConnectionStateListener {
    fun onConnectionStateChanged(state: LiteRpcConnectionState)
}
