/*
 * Hands out one shared NewTraceConfig, which is created reflectively from
 * TraceUtils.NewTraceConfig and cached by class name.
 */
package app.trace;

import androidx.collection.ArrayMap;

import com.alibaba.android.dingtalkbase.utils.TraceUtils;
import com.alibaba.android.dingtalkbase.utils.TraceUtils.NewTraceConfig;

public final class TraceUtilsCache {
    public static TraceUtilsCache instance;
    public final ArrayMap<String, NewTraceConfig> cache = new ArrayMap<>();

    public final NewTraceConfig getTraceUtils() {
        String name = TraceUtils.NewTraceConfig.class.getName();
        // The cache lock is held over both lookup and creation, so concurrent callers get the same
        // instance. If creation throws, the method returns null and caches nothing, so the next
        // call tries again.
        synchronized (this.cache) {
            NewTraceConfig cached = this.cache.get(name);
            if (cached != null) {
                return cached;
            }
            try {
                NewTraceConfig created = TraceUtils.NewTraceConfig.class.newInstance();
                this.cache.put(name, created);
                return created;
            } catch (Throwable th) {
                th.printStackTrace();
                return null;
            }
        }
    }
}
