/*
 * Keeps the single current connection state and notifies registered listeners only when it
 * actually changes. Listeners run on the dispatching thread while the lock is held, so a slow
 * listener delays later dispatches and registrations.
 */
package com.obtaren.qwnote.rpc

import java.util.concurrent.CopyOnWriteArrayList

internal class LiteRpcConnectionStateDispatcher {
    private val listeners = CopyOnWriteArrayList<LiteRpcConnectionStateListener>()
    private val lock = Any()

    @Volatile
    private var state: LiteRpcConnectionState = LiteRpcConnectionState.DISCONNECTED

    // 返回订阅句柄，取消订阅时移除该监听。
    fun addListener(listener: LiteRpcConnectionStateListener): LiteSubscription {
        synchronized(lock) {
            listeners.add(listener)
        }
        return LiteSubscription {
            listeners.remove(listener)
        }
    }

    fun currentState(): LiteRpcConnectionState = state

    fun dispatch(nextState: LiteRpcConnectionState) {
        // 状态切换与广播在同一把锁内串行执行。
        synchronized(lock) {
            // Repeating the current state does nothing, so listeners never see the same state
            // twice in a row.
            if (state == nextState) {
                return
            }
            state = nextState
            listeners.forEach { listener ->
                listener.onConnectionStateChanged(nextState)
            }
        }
    }
}
