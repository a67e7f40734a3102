/*
 * Receives push messages that are handed over for syncing.
 */
package com.obtaren.qwnote.rpc

fun interface LiteSyncHandler {
    fun onSync(message: LitePushMessage)
}
