/*
 * Buffers log entries in memory until a one-time flush, then forwards them to
 * HolmesInterface.instance. cacheLog appends timestamped LogData entries while launched is false,
 * up to a cap. flush sets launched, replays LogData through holmesLog and TraceData through
 * holmesTrace when enabled, and clears the buffer in either case. Both methods synchronize on the
 * one shared instance, so buffering and replay never interleave.
 */
package app.holmes

import com.alibaba.dingtalk.holmesinterface.HolmesInterface

class LaunchHolmesCache {

    companion object Holder {
        /**
         * Kotlin's default lazy is synchronized, so getInstance always returns the same instance.
         */
        private val instance: Lazy<LaunchHolmesCache> = lazy { LaunchHolmesCache() }
        fun getInstance(): LaunchHolmesCache {
            return instance.value
        }
    }

    // Once set, new log calls are no longer buffered.
    @JvmField
    var launched = false

    private val entries: Lazy<MutableList<HolmesEntry>> = lazy { mutableListOf() }

    val cache: MutableList<HolmesEntry>
        get() = entries.value

    @Synchronized
    fun flush(enable: Boolean) {
        // Set before replay so that any later cacheLog call returns early instead of refilling the
        // buffer.
        launched = true
        val holmes = HolmesInterface.interfaceImpl
        holmes.holmesLog("Holmes", "Holmes", HolmesLevel.HolmesLevelInfo, null, 0, null, "LaunchHolmesCache, size=${cache.size}, enable=${enable}")
        // When false, buffered entries are not forwarded and are simply discarded by the clear
        // below.
        if (enable) {
            cache.forEach {
                if (it is LogData) {
                    // Entries made by cacheLog carry a null lineNumber, which is sent as 0.
                    holmes.holmesLog(it.module,
                            it.category,
                            it.level,
                            it.codeFile,
                            it.lineNumber ?: 0,
                            it.method,
                            it.message)
                } else if (it is TraceData) {
                    holmes.holmesTrace(it.module,
                            it.category,
                            it.level,
                            it.traceId,
                            it.name,
                            it.event,
                            it.eventSubtype,
                            it.keyValues)
                }
            }

        }
        cache.clear()
        holmes.holmesLog("Holmes", "Holmes", HolmesLevel.HolmesLevelInfo, null, 0, null, "write LaunchHolmesCache to file finish")
    }

    @Synchronized
    fun cacheLog(module: String?,
                 category: String?,
                 level: HolmesLevel,
                 message: String?) {
        if (launched) return
        // Entries beyond 1000 are dropped.
        if (cache.size < 1000) {
            // The time is taken when the entry is buffered, not when it is flushed, so the message
            // reads like "LaunchCacheTime:1234: boot".
            cache.add(LogData(module,
                    category,
                    level,
                    null,
                    null,
                    null,
                    "LaunchCacheTime:${System.currentTimeMillis()}: $message"))
        }
    }
}
