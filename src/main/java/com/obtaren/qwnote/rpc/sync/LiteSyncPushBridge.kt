/*
 * Forwards every push, registered under the wildcard key, to PushDispatcher as a Request built
 * from the push's uri, payload and headers. register then prepares the two sync services the
 * pushes go to. The bridge keeps the one subscription it was last given.
 */
package com.obtaren.qwnote.rpc.sync

import com.obtaren.qwnote.rpc.LitePushMessage
import com.obtaren.qwnote.rpc.LiteSubscription
import com.obtaren.qwnote.rpc.LiteSyncHandler
import com.selrovel.protocol.core.Request
import app.sync5.SyncService2
import push.PushDispatcher
import app.sync.model.SyncService2 as SyncServiceV1

internal class LiteSyncPushBridge {
    private var subscription: LiteSubscription? = null

    fun register(addSyncHandler: (String, LiteSyncHandler) -> LiteSubscription) {
        // The earlier handler is released first, so a repeated register does not leave two
        // handlers forwarding the same pushes.
        subscription?.unsubscribe()
        subscription = addSyncHandler(ALL_PUSHES) { message -> PushDispatcher.dispatch(toRequest(message)) }
        // The sync engine the pushes are handed to: its topic receivers, with empty cursors.
        SyncService2.SingletonHolder.instance.initSyncV1()
        SyncServiceV1.getInstance().apply { updateSyncInfo(null); updateSyncAInfo(null) }
    }

    private fun toRequest(message: LitePushMessage): Request = Request(message.uri).apply {
        body = message.payload
        // Each header is copied with setHeader, one pair at a time.
        message.headers.forEach { (name, value) -> setHeader(name, value) }
    }

    private companion object {
        const val ALL_PUSHES = "*"
    }
}
