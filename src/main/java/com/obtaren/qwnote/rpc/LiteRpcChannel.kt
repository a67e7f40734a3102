/*
 * Defines the contract for the RPC transport. Setup goes through initialize with a context, a
 * config and a token provider. Requests answer through LiteRpcCallback. Sync handlers are
 * registered per channel name and return a subscription. Server time can be read directly, or
 * synchronized against a URL with the result passed to a callback.
 */
package com.obtaren.qwnote.rpc

import android.content.Context

interface LiteRpcChannel {
    fun initialize(
        context: Context,
        config: LiteRpcConfig,
        tokenProvider: LiteRpcTokenProvider,
    )

    fun updateToken(token: LiteRpcToken?)

    fun currentServerTime(): Long

    fun synchronizeServerTime(
        targetUrl: String,
        callback: (Long) -> Unit,
    )

    fun refreshCacheHeader()

    fun reconnect()

    fun pause()

    fun resume()

    fun request(
        request: LiteRpcRequest,
        callback: LiteRpcCallback,
    )

    fun <T> getService(serviceClass: Class<T>): T

    fun addSyncHandler(
        channel: String,
        handler: LiteSyncHandler,
    ): LiteSubscription

    fun shutdown()
}
