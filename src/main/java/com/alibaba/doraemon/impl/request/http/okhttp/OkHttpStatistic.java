/*
 * Passes each finished OkHttp call's record to the performance monitor the statistics side sets;
 * until one is set (or for a call without a record) nothing is reported.
 */
package com.alibaba.doraemon.impl.request.http.okhttp;

public final class OkHttpStatistic {

    public interface PerformanceMonitor {
        void onCallFinished(OkHttpMonitorModel model);
    }

    private static final OkHttpStatistic INSTANCE = new OkHttpStatistic();

    private volatile PerformanceMonitor mPerformanceMonitor;

    public static OkHttpStatistic getInstance() {
        return INSTANCE;
    }

    public void setPerformanceMonitor(PerformanceMonitor monitor) {
        mPerformanceMonitor = monitor;
    }

    public void commit(OkHttpMonitorModel model) {
        PerformanceMonitor monitor = mPerformanceMonitor;
        if (monitor != null && model != null) {
            monitor.onCallFinished(model);
        }
    }
}
