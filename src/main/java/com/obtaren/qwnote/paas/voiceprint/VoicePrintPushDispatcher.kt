/*
 * Routes each embedding event to the one listener registered for its name, through a process-wide
 * map guarded by a lock; unknown names get error code -3.
 */
package com.obtaren.qwnote.paas.voiceprint

import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.rpc.LiteSubscription

object VoicePrintPushDispatcher {
    private val listeners = HashMap<String, (VoicePrintEmbeddingEvent, QNCallback<Unit>) -> Unit>()
    private val lock = Any()

    internal fun subscribe(eventNames: Set<String>, listener: (VoicePrintEmbeddingEvent, QNCallback<Unit>) -> Unit): LiteSubscription {
        synchronized(lock) {
            // A name that already has a listener makes check throw, and then nothing is
            // registered.
            check(eventNames.none(listeners::containsKey))
            eventNames.forEach { listeners[it] = listener }
        }
        return LiteSubscription {
            synchronized(lock) {
                eventNames.forEach { name ->
                    if (listeners[name] === listener) listeners.remove(name)
                }
            }
        }
    }

    fun receive(event: VoicePrintEmbeddingEvent, callback: QNCallback<Unit>) {
        val listener = synchronized(lock) { listeners[event.eventName] }
        if (listener == null) {
            callback.onException(QNError("-3", "embedding event consumer is unavailable"))
            return
        }
        // The listener is invoked after the lock is released, so other threads can subscribe or
        // receive meanwhile.
        listener(event, callback)
    }
}
