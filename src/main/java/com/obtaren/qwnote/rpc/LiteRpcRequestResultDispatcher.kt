/*
 * Passes each request result to every registered listener, except results whose url equals
 * HEARTBEAT_URL. The copy-on-write list lets a listener be added or removed during a dispatch
 * without disturbing the loop in progress.
 */
package com.obtaren.qwnote.rpc

import java.util.concurrent.CopyOnWriteArrayList

internal class LiteRpcRequestResultDispatcher {
    private val listeners = CopyOnWriteArrayList<LiteRpcRequestResultListener>()

    fun addListener(listener: LiteRpcRequestResultListener): LiteSubscription {
        listeners.add(listener)
        return LiteSubscription { listeners.remove(listener) }
    }

    fun dispatch(result: LiteRpcRequestResult) {
        if (result.url == HEARTBEAT_URL) {
            return
        }
        listeners.forEach { it.onRequestResult(result) }
    }

    private companion object {
        private const val HEARTBEAT_URL = "/!"
    }
}
