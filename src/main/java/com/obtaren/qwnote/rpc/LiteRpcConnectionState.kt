/*
 * Lists the connection lifecycle states; DISCONNECTED is the dispatcher's starting state.
 */
package com.obtaren.qwnote.rpc

enum class LiteRpcConnectionState {
    DISCONNECTED,
    CONNECTING,
    READY,
}
