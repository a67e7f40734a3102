/*
 * Each method runs synchronized on the instance and compares the event's handle with the stored
 * default. Lost and capability events for any other network return NONE, so stale callbacks cannot
 * trigger actions; only an available event with a new handle replaces the default.
 */
package com.obtaren.qwnote.rpc

/**
 * 按默认网络的 handle 跟踪可用、能力变化和断开回调，
 * 判断是否需要触发重连或断开。
 */
internal class LiteRpcNetworkState(
    initialDefaultNetworkHandle: Long?,
    initialDefaultNetworkValidated: Boolean,
) {
    @JvmField
    var defaultNetworkHandle: Long? = initialDefaultNetworkHandle

    /**
     * Forced to false when there is no initial handle, so the validated flag never refers to an
     * absent network.
     */
    @JvmField
    var defaultNetworkValidated: Boolean =
        initialDefaultNetworkValidated && initialDefaultNetworkHandle != null

    @Synchronized
    fun onDefaultNetworkAvailable(networkHandle: Long): LiteRpcNetworkAction {
        // A repeated available event for the current handle returns NONE, even if that network is
        // not yet validated.
        if (defaultNetworkHandle != networkHandle) {
            // 默认网络切换：记录新 handle，重置验证状态并触发重连。
            defaultNetworkHandle = networkHandle
            defaultNetworkValidated = false
            return LiteRpcNetworkAction.RECONNECT
        }
        return LiteRpcNetworkAction.NONE
    }

    @Synchronized
    fun onDefaultNetworkCapabilitiesChanged(networkHandle: Long, validated: Boolean): LiteRpcNetworkAction {
        if (defaultNetworkHandle != networkHandle) {
            return LiteRpcNetworkAction.NONE
        }

        // Reconnects only on the change from false to true. For example, after a switch to handle
        // 200, the first validated=true update returns RECONNECT and a repeat returns NONE.
        val shouldReconnect = validated && !defaultNetworkValidated
        defaultNetworkValidated = validated
        return if (shouldReconnect) LiteRpcNetworkAction.RECONNECT else LiteRpcNetworkAction.NONE
    }

    @Synchronized
    fun onDefaultNetworkLost(networkHandle: Long): LiteRpcNetworkAction {
        if (defaultNetworkHandle != networkHandle) {
            return LiteRpcNetworkAction.NONE
        }

        defaultNetworkHandle = null
        defaultNetworkValidated = false
        return LiteRpcNetworkAction.DISCONNECT
    }
}
