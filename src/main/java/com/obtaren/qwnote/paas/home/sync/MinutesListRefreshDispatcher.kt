/*
 * Broadcasts minutes-list refresh requests to registered listeners. notifyLocalRefreshRequested
 * always delivers on the main thread, while notifyRefreshRequested calls the listeners on whatever
 * thread invokes it.
 */
package com.obtaren.qwnote.paas.home.sync

import java.util.concurrent.CopyOnWriteArraySet

object MinutesListRefreshDispatcher {

    /**
     * 监听者集合。
     */
    private val listeners = CopyOnWriteArraySet<Listener>()

    /**
     * 添加监听者。
     */
    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    /**
     * 通知当前客户端本地刷新列表。
     */
    fun notifyLocalRefreshRequested() = dispatchOnMainThread {
        notifyRefreshRequested()
    }

    /**
     * 通知所有监听者刷新列表。
     */
    internal fun notifyRefreshRequested() {
        // The loop walks a snapshot of the set, so a listener that removes itself does not stop
        // delivery to the others.
        listeners.forEach { listener ->
            listener.onMinutesListRefreshRequested()
        }
    }

    /**
     * 移除监听者。
     */
    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /**
     * 列表刷新请求监听器。
     */
    fun interface Listener {
        fun onMinutesListRefreshRequested()
    }
}
