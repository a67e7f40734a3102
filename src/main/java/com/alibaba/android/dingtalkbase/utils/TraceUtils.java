/*
 * Writes diagnostic messages into Doraemon trace artifacts, keyed by user id and module, and also
 * logs them to Logcat in one running mode. A second "new trace" artifact is written only when the
 * NewTraceConfig held by TraceUtilsCache is enabled. newTraceOpen switches that config at runtime.
 * Every trace that is started is ended in the same trace call, even when writing fails.
 */
package com.alibaba.android.dingtalkbase.utils;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.android.dingtalkbase.AppManager;
import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.impl.statistics.ut.DoraemonUT;
import com.alibaba.doraemon.trace.Trace;

import tracing.TraceConfig;
import app.trace.TraceUtilsCache;

import util.StringConcat;

import java.io.File;

public class TraceUtils {

    private static final String DEFAULT_MODULE = "default";

    public static final String MODULE_RPC = "rpc";
    public static final String MODULE_SELTEMEX = "seltemex";

    /**
     * Creates the TraceUtilsCache instance on first use under a class lock, then treats a missing
     * config as closed.
     */
    private static boolean isNewTraceOpen() {
        synchronized (TraceUtilsCache.class) {
            if (TraceUtilsCache.instance == null) {
                TraceUtilsCache.instance = new TraceUtilsCache();
            }
        }
        NewTraceConfig config = TraceUtilsCache.instance.getTraceUtils();
        return config != null && config.enabled;
    }

    public static void newTraceOpen(boolean isOpen) {
        synchronized (TraceUtilsCache.class) {
            if (TraceUtilsCache.instance == null) {
                TraceUtilsCache.instance = new TraceUtilsCache();
            }
        }
        NewTraceConfig config = TraceUtilsCache.instance.getTraceUtils();
        // With no config cached, the switch is ignored and new traces stay closed.
        if (config != null) {
            config.enabled = isOpen;
        }
    }

    private static Trace getNewTrace(String module, String name) {
        if (!isNewTraceOpen()) {
            return null;
        }
        // An empty user id becomes "0", so traces without a logged-in user all share the "0" path
        // prefix.
        String uid = DoraemonUT.getCurrentUserId();
        if (TextUtils.isEmpty(uid)) {
            uid = "0";
        }
        Trace trace = (Trace) Doraemon.getArtifact("TRACE2");
        if (trace != null) {
            // Both names get a suffix. For example, module "rpc" and name "rpc" start trace
            // "rpc_new_trace" under the path uid/rpc_new_trace; a null module or name becomes
            // "new_trace".
            module = module != null ? module.concat("_new_trace") : "new_trace";
            name = name != null ? name.concat("_new_trace") : "new_trace";
            trace.startTrace(name, StringConcat.concat(uid, File.separator, module));
        }
        return trace;
    }

    @Deprecated
    public static Trace getTrace(String name) {
        Trace trace = (Trace) Doraemon.getArtifact("TRACE");
        String uid = DoraemonUT.getCurrentUserId();
        if (TextUtils.isEmpty(uid)) {
            uid = "0";
        }
        if (trace != null) {
            trace.startTrace(name, StringConcat.concat(uid, File.separator, "default"));
        }
        return trace;
    }

    /**
     * Starts a trace under the path uid/module and returns the artifact; a null result means no
     * TRACE artifact exists, and callers must check for it.
     */
    public static Trace getTrace(String module, String name) {
        Trace trace = (Trace) Doraemon.getArtifact("TRACE");
        String uid = DoraemonUT.getCurrentUserId();
        if (TextUtils.isEmpty(uid)) {
            uid = "0";
        }
        if (trace != null) {
            trace.startTrace(name, StringConcat.concat(uid, File.separator, module));
        }
        return trace;
    }

    @Deprecated
    public static void trace(String tag, String message) {
        AppManager.getInstance();
        if (Doraemon.MODE_DEBUG == Doraemon.getRunningMode()) {
            Log.i(tag, message);
        }
        if (TextUtils.isEmpty(tag)) {
            return;
        }
        Trace trace = null;
        // The catch ends the trace and rethrows, so a failing error() call still closes the trace;
        // on success it is ended just after the block. An empty message starts and ends the trace
        // without writing anything.
        try {
            trace = TraceUtils.getTrace(tag, tag);
            if (trace != null && !TextUtils.isEmpty(message)) {
                trace.error(message);
            }
        } catch (Throwable e) {
            if (trace != null) {
                trace.endTrace();
            }
            throw e;
        }
        if (trace != null) {
            trace.endTrace();
        }
        // The new trace runs only after the old one has ended, and only when the config is
        // enabled.
        if (!TraceUtils.isNewTraceOpen()) return;
        Trace newTrace = null;
        try {
            newTrace = TraceUtils.getNewTrace(tag, tag);
            if (newTrace != null && !TextUtils.isEmpty(message)) {
                newTrace.error(message);
            }
        } finally {
            if (newTrace != null) {
                newTrace.endTrace();
            }
        }
    }

    /**
     * Takes the same steps as the two-argument form, except that module and name are separate:
     * Logcat uses the module as its tag, and an empty module skips tracing but not the Logcat
     * line.
     */
    public static void trace(String module, String name, String message) {
        AppManager.getInstance();
        if (Doraemon.MODE_DEBUG == Doraemon.getRunningMode()) {
            Log.i(module, message);
        }
        if (TextUtils.isEmpty(module)) {
            return;
        }
        Trace trace = null;
        try {
            trace = TraceUtils.getTrace(module, name);
            if (trace != null && !TextUtils.isEmpty(message)) {
                trace.error(message);
            }
        } catch (Throwable e) {
            if (trace != null) {
                trace.endTrace();
            }
            throw e;
        }
        if (trace != null) {
            trace.endTrace();
        }
        if (!TraceUtils.isNewTraceOpen()) return;
        Trace newTrace = null;
        try {
            newTrace = TraceUtils.getNewTrace(module, name);
            if (newTrace != null && !TextUtils.isEmpty(message)) {
                newTrace.error(message);
            }
        } finally {
            if (newTrace != null) {
                newTrace.endTrace();
            }
        }
    }

    /**
     * Its enabled flag decides whether getNewTrace and both trace methods write the second trace;
     * it starts false.
     */
    public static final class NewTraceConfig implements TraceConfig {
        public boolean enabled;
    }

}
