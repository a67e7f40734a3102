/*
 * Keeps sync listeners in concurrent maps and registers them. A listener whose filter has no
 * stream id is rejected and may raise an error event on the main thread. A valid listener has its
 * filter handed to the sync service, then is indexed by stream id and by each key of the filter's
 * a map.
 */
package app.sync.core

import android.text.TextUtils
import app.core.MainThread
import app.sync5.SyncService2
import com.alibaba.analytics.utils.SystemProperties
import com.alibaba.doraemon.Doraemon
import debug.DebugConfig
import sync.SyncErrorEvent
import java.util.concurrent.ConcurrentHashMap

object HandlerRegistry {
    val typeHandlers = ConcurrentHashMap<Int, SyncListener<Any>>()
    val packagedHandlers = ConcurrentHashMap<Int, SyncListener<Any>>()
    val handlersByStream = ConcurrentHashMap<String, ConcurrentHashMap<Int, SyncListener<Any>>>()

    @JvmStatic
    fun register(handler: SyncListener<*>) {
        val filter = handler.typeFilter
        if (TextUtils.isEmpty(filter.streamId)) {
            val messages = arrayOf("streamId must not null")
            // Reported only in running mode 1, unless the debug.dd.ignore property is "1"
            if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
                // The system property is read once and cached in DebugConfig, and a failed read
                // counts as not ignoring errors.
                if (DebugConfig.ignoreErrors == null) {
                    DebugConfig.ignoreErrors = try {
                        "1" == SystemProperties.get("debug.dd.ignore", "0")
                    } catch (e: Throwable) {
                        false
                    }
                }
                if (DebugConfig.ignoreErrors != true) {
                    MainThread.runOnMainThread(SyncErrorEvent(messages, Throwable()))
                }
            }
            return
        }

        SyncService2.SingletonHolder.instance.let { svc ->
            svc.pendingFilters.add(filter)
            svc.registerStreamInner(filter)
        }

        for (type in filter.typeKeys) {
            val bucket = handlersByStream.getOrPut(filter.streamId) { ConcurrentHashMap() }
            // A later handler for the same stream and type replaces the earlier one.
            @Suppress("UNCHECKED_CAST")
            bucket[type as Int] = handler as SyncListener<Any>
        }
    }
}
