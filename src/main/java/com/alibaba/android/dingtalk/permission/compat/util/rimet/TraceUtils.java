package com.alibaba.android.dingtalk.permission.compat.util.rimet;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.trace.Trace;

public class TraceUtils {
    /** Writes msg as one info line of its own trace. */
    public static void trace(String msg) {
        Trace trace = (Trace) Doraemon.getArtifact("TRACE");
        if (trace != null) {
            trace.startTrace("TraceUtils", "base");
            trace.info(msg);
            trace.endTrace();
        }
    }
}
