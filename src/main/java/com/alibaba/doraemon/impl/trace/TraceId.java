package com.alibaba.doraemon.impl.trace;

import com.alibaba.doraemon.DoraemonSwitch;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Trace ids by id, and the trace id bound to each thread. */
public class TraceId {
    public static final Map<String, TraceIdReference> sTraceIdRefs = new HashMap<>();
    public static final Map<String, TraceIdReference> sTraceIdRefsV2 = new ConcurrentHashMap<>();

    private static final ThreadLocal<String> sThreadTraceId = new ThreadLocal<>();

    public static void setThreadTraceId(String traceId) {
        sThreadTraceId.set(traceId);
    }

    public static String getThreadTraceId() {
        return sThreadTraceId.get();
    }

    /**
     * Returns the reference of traceId; a null traceId means the current thread's trace id, or a
     * new id starting with prefix when the thread has none.
     */
    public static TraceIdReference getTraceIdRef(String traceId, String prefix) {
        if (traceId == null) {
            traceId = getThreadTraceId();
        }
        if (traceId == null) {
            traceId = prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        }
        if (DoraemonSwitch.traceLockOpt()) {
            TraceIdReference ref = sTraceIdRefsV2.get(traceId);
            if (ref == null) {
                TraceIdReference created = new TraceIdReference(traceId);
                ref = ((ConcurrentHashMap<String, TraceIdReference>) sTraceIdRefsV2).putIfAbsent(traceId, created);
                if (ref == null) {
                    ref = created;
                }
            }
            return ref;
        }
        synchronized (sTraceIdRefs) {
            TraceIdReference ref = sTraceIdRefs.get(traceId);
            if (ref == null) {
                ref = new TraceIdReference(traceId);
                sTraceIdRefs.put(traceId, ref);
            }
            return ref;
        }
    }
}
