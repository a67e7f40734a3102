/*
 * Names the action the caller should take after a network event.
 */
package com.obtaren.qwnote.rpc

internal enum class LiteRpcNetworkAction {
    NONE,
    RECONNECT,
    DISCONNECT,
}
