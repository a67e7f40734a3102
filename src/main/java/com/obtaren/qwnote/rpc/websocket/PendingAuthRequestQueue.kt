/*
 * Holds callbacks for requests waiting on authentication and releases them all at once through
 * succeed or fail.
 */
package com.obtaren.qwnote.rpc.websocket

import java.util.ArrayList

internal class PendingAuthRequestQueue {
    private val pendingRequests = ArrayList<PendingRequest>()

    fun add(onSuccess: () -> Unit, onFailure: ((Int, String) -> Unit)?) {
        pendingRequests.add(PendingRequest(onSuccess, onFailure))
    }

    fun fail(code: Int, message: String) {
        // Copying and clearing before invoking lets a callback enqueue a new request without it
        // running in this pass or disturbing the iteration.
        val queued = ArrayList(pendingRequests)
        pendingRequests.clear()
        queued.forEach { request ->
            request.onFailure?.invoke(code, message)
        }
    }

    fun succeed() {
        val queued = ArrayList(pendingRequests)
        pendingRequests.clear()
        queued.forEach { request ->
            request.onSuccess()
        }
    }

    private class PendingRequest(
        val onSuccess: () -> Unit,
        val onFailure: ((Int, String) -> Unit)?
    )
}
