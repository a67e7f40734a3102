/*
 * Process-wide registry that maps artifact names to implementation class names and builds them by
 * reflection, and that holds the application context and running mode that other code reads. init
 * stores the context, creates the LIFECYCLE artifact, then calls a static no-argument init on each
 * class in STATIC_INITS. getArtifact resolves a name to the first loadable class in its
 * comma-separated list; names in PER_CALL get a new object on each call, while the others are
 * created once and kept in ARTIFACTS under a lock.
 */
package com.alibaba.doraemon;

import android.app.Application;
import android.content.Context;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Doraemon {
    public static final int MODE_DEBUG = 1;
    /**
     * Membership only skips caching; a name that IMPLS lacks still returns null.
     */
    private static final Set<String> PER_CALL = new HashSet<>(Arrays.asList("THREAD", "TRACE", "TRACE2", "FINAL_TRACE", "NAVIGATOR", "REQUEST"));
    /**
     * Each class needs a public static no-argument init; one that cannot be found or fails is
     * logged and skipped.
     */
    private static final String[] STATIC_INITS = {
            "com.alibaba.doraemon.impl.trace.TraceImpl", "com.alibaba.doraemon.holmes.trace.HolmesTraceImpl"};

    public static Context sContext;
    /**
     * The start value differs from MODE_DEBUG, so debug logs stay off until
     * setRunningMode(MODE_DEBUG).
     */
    private static int sRunningMode = 4;
    private static UserAgentFetcher sUserAgentFetcher;

    private static final Map<String, String> IMPLS = new HashMap<>();
    private static final Map<String, Object> ARTIFACTS = new HashMap<>();

    static {
        // Order matters: the wrapper is tried first and ThreadImpl is used only when the wrapper
        // cannot be loaded.
        IMPLS.put("THREAD", "com.alibaba.doraemon.impl.threadpool.ThreadImplWrapper,com.alibaba.doraemon.impl.threadpool.ThreadImpl");
        IMPLS.put("STATISTICS", "com.alibaba.doraemon.impl.statistics.StatisticsImpl");
        IMPLS.put("LIFECYCLE", "com.alibaba.doraemon.impl.lifecycle.LifecycleMonitorImpl");
        IMPLS.put("NAVIGATOR", "com.alibaba.doraemon.impl.navigator.NavigatorImpl");
        IMPLS.put("TRACE", "com.alibaba.doraemon.holmes.trace.HolmesTraceImpl,com.alibaba.doraemon.impl.trace.TraceImpl");
        IMPLS.put("TRACE2", "com.alibaba.doraemon.holmes.trace.HolmesTraceImpl,com.alibaba.doraemon.impl.trace.TraceImpl");
        // Unlike TRACE and TRACE2, this name never tries the Holmes implementation.
        IMPLS.put("FINAL_TRACE", "com.alibaba.doraemon.impl.trace.TraceImpl");
        IMPLS.put("REQUEST", "com.alibaba.doraemon.impl.request.RequestClientV2");
        IMPLS.put("AVATARCACHE", "com.alibaba.doraemon.impl.cache.AvatarCacheImpl");
        IMPLS.put("FULL_FLOW_STATISTICS", "com.alibaba.doraemon.impl.statistics.unify.FullFlowStatisticsManager");
    }

    public interface UserAgentFetcher {
        String getUserAgent();
    }

    public static void init(Application application) {
        sContext = application;
        // The context is stored first so that artifacts created here and later can read
        // getContext().
        getArtifact("LIFECYCLE");
        for (String className : STATIC_INITS) {
            try {
                // invoke(null) calls the static method; catching Throwable keeps one missing class
                // from stopping the rest.
                Class.forName(className).getMethod("init").invoke(null);
            } catch (Throwable e) {
                DoraemonLog.e("Doraemon", "no init " + className + ": " + e);
            }
        }
    }

    public static Context getContext() {
        return sContext;
    }

    public static int getRunningMode() {
        return sRunningMode;
    }

    public static void setRunningMode(int mode) {
        sRunningMode = mode;
    }

    /**
     * True only when the mode equals 1.
     */
    public static boolean getDebugMode() {
        return sRunningMode == MODE_DEBUG;
    }

    public static UserAgentFetcher getUserAgentFetcher() {
        return sUserAgentFetcher;
    }

    public static boolean isMainProcess() {
        // Before init the context is null, and ProcessUtils then reports the main process.
        return ProcessUtils.isMainProcess(sContext);
    }

    public static String getCurrentProcessName() {
        return ProcessUtils.getCurrentProcessName(sContext);
    }

    /**
     * Returns the artifact registered under name: a new instance for each THREAD, TRACE,
     * NAVIGATOR or REQUEST request (each holds one task, trace, navigation or request), one shared instance for every
     * other name, or null when no implementation is in the build.
     */
    public static Object getArtifact(String name) {
        String impl = IMPLS.get(name);
        if (impl == null) {
            return null;
        }
        if (PER_CALL.contains(name)) {
            // Created outside the lock and never stored.
            return newInstance(impl);
        }
        // The lock keeps two threads from creating two shared instances of one name.
        synchronized (ARTIFACTS) {
            Object artifact = ARTIFACTS.get(name);
            if (artifact == null) {
                artifact = newInstance(impl);
                // A failed creation is not stored, so later calls try loading the classes again.
                if (artifact != null) {
                    ARTIFACTS.put(name, artifact);
                }
            }
            return artifact;
        }
    }

    /** Instantiates the first of the comma-separated classes that is in the build. */
    private static Object newInstance(String classNames) {
        // The split does not trim, so class names must not have spaces around the commas.
        for (String className : classNames.split(",")) {
            try {
                java.lang.reflect.Constructor<?> constructor = Class.forName(className).getDeclaredConstructor();
                // Allows private no-argument constructors.
                constructor.setAccessible(true);
                return constructor.newInstance();
            } catch (Throwable e) {
                DoraemonLog.e("Doraemon", "no artifact " + className + ": " + e);
            }
        }
        return null;
    }
}
