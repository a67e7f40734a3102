/*
 * Base for sync tasks that look up two things in the shared registries: the handler for a sync
 * unit, and the subscribers interested in a push's stream ids. Both lookups need extension
 * parameters and return null without them.
 */
package app.sync3

import app.report.TraceHelper
import app.sync.base.SyncCursor
import app.sync.core.HandlerRegistry
import app.sync.core.SubscriptionRegistry
import app.sync.core.SyncListener
import app.sync.core2.SyncUnit
import app.sync.model.SyncExtensionParams
import com.alibaba.doraemon.Doraemon
import com.alibaba.wukong.sync.SyncTask

abstract class AbsUnitSyncDownTask(syncParameter: SyncUnit, syncCallback: SyncCursor?) : SyncTask(syncParameter, syncCallback) {
    private val mEventMap = HashMap<Int, SyncListener<Any>>()

    /**
     * Unpackaged units search the stream handler maps first and take the first match in the
     * registry's iteration order, then the sync type map, then the packed map. Packaged units
     * consult only the packed map.
     */
    final override fun findHandler(unit: Int, ext: SyncExtensionParams?): SyncListener<Any>? {
        if (ext == null) {
            TraceHelper.traceInfo(
                "AbsUnitSyncDownTask",
                "AbsUnitSyncDownTask failOver empty",
                "base"
            )
            // In running mode 1 a missing extension throws; in other modes it yields no handler.
            if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
                throw IllegalStateException("unit sync must has failOver flag")
            }
            return null
        }
        val handlers =
            HandlerRegistry.typeHandlers
        if (!ext.isPackaged) {
            for (streamHandlers in HandlerRegistry.handlersByStream.values) {
                val handler = streamHandlers?.get(unit)
                if (handler != null) {
                    return handler
                }
            }
            return handlers[unit] ?: HandlerRegistry.packagedHandlers.get(unit)
        }
        return HandlerRegistry.packagedHandlers.get(unit)
    }

    /**
     * Returns null when the extension is null or carries no stream ids; otherwise returns a list
     * that may be empty.
     */
    final override fun collectPushListeners(ext: SyncExtensionParams?): ArrayList<Any>? {
        var listeners: ArrayList<Any>? = null
        if (ext == null) {
            TraceHelper.traceInfo(
                "AbsUnitSyncDownTask",
                "AbsUnitSyncDownTask getSyncEventListener extensionObj null",
                "base"
            )
            return null
        }

        val subList =
            SubscriptionRegistry.subscriptions
        val streamIds: Collection<Int>? = ext.streamIds
        if (streamIds != null && !streamIds.isEmpty()) {
            listeners = ArrayList<Any>()
            val map =
                LinkedHashSet<Int?>()
            map.addAll(streamIds)
            // Each subscriber is added at most once. With stream ids 3 and 7, a subscriber to 1
            // and 7 is added when 7 matches, and one subscribed only to 2 is skipped.
            for (entry in subList.entries) {
                for (subStreamId in entry.value) {
                    if (map.contains(subStreamId)) {
                        listeners.add(entry.key)
                        break
                    }
                }
            }
        }
        TraceHelper.traceInfo(
            "AbsUnitSyncDownTask",
            "AbsUnitSyncDownTask getSyncEventListener size =" + (if (listeners == null) 0 else listeners.size),
            "base"
        )
        return listeners
    }
}
