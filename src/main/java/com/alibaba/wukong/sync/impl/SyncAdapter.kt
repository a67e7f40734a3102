/*
 * Looks up a listener for a type code by checking each per-stream map in HandlerRegistry first,
 * then typeHandlers, then packagedHandlers, and returns null if none has it.
 */
package com.alibaba.wukong.sync.impl

import app.sync.core.HandlerRegistry
import app.sync.core.SyncListener

object SyncAdapter {

    @JvmStatic
    fun getSyncHandlers(type: Int): SyncListener<Any>? {
        for (map in HandlerRegistry.handlersByStream.values) {
            val handler = map?.get(type)
            if (handler != null) return handler as SyncListener<Any>
        }
        return HandlerRegistry.typeHandlers.get(type)
            ?: HandlerRegistry.packagedHandlers.get(type)
    }
}
