package com.obtaren.qwnote.rpc.sync

import com.obtaren.qwnote.rpc.LitePushMessage
import com.obtaren.qwnote.rpc.LiteSubscription
import com.obtaren.qwnote.rpc.LiteSyncHandler
import com.selrovel.protocol.core.Request
import push.PushDispatcher

internal class LiteSyncPushBridge {
    private var subscription: LiteSubscription? = null

    fun register(addSyncHandler: (String, LiteSyncHandler) -> LiteSubscription) {
        subscription?.unsubscribe()
        subscription = addSyncHandler(ALL_PUSHES) { message -> PushDispatcher.dispatch(toRequest(message)) }
    }

    private fun toRequest(message: LitePushMessage): Request = Request(message.uri).apply {
        body = message.payload
        message.headers.forEach { (name, value) -> setHeader(name, value) }
    }

    private companion object {
        const val ALL_PUSHES = "*"
    }
}
