/*
 * Implementers receive each LitePushMessage, with its uri, payload and headers, through onMessage.
 */
package com.obtaren.qwnote.rpc

/**
 * Callback for LitePush messages.
 */
interface LitePushCallback {
    fun onMessage(message: LitePushMessage)
}
