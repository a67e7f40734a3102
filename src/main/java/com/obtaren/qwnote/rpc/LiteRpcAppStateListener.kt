/*
 * Bridges app lifecycle events to the RPC layer; the state and the reconnect action are lambdas,
 * so the state is read fresh on every foreground event.
 */
package com.obtaren.qwnote.rpc

import com.alibaba.doraemon.lifecycle.APPStateListener

// 回到前台时，仅在连接已断开的情况下触发重连。
internal class LiteRpcAppStateListener(
    private val connectionState: () -> LiteRpcConnectionState,
    private val reconnect: () -> Unit,
) : APPStateListener {
    override fun onEnterForeground() {
        if (connectionState() == LiteRpcConnectionState.DISCONNECTED) {
            reconnect()
        }
    }

    /**
     * Going to the background takes no action; the connection is left as it is.
     */
    override fun onEnterBackground() {
    }
}
