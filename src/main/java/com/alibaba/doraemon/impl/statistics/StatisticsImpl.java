/*
 * Implements Statistics by writing events to the log instead of sending them anywhere. Each
 * register form records only the key "module/point" in a set guarded by its own lock. The commit
 * and commitStatEvent methods check that set and drop unregistered points with a warning; count
 * and rate events are logged without the check. Every logged line carries the user id last given
 * to userLogin. Full-flow statistics objects are made on first request for a module and point,
 * then reused.
 */
package com.alibaba.doraemon.impl.statistics;

import android.app.Application;
import android.content.Context;

import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.DoraemonSwitch;
import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.impl.statistics.unify.FullFlowUnifyStatisticsImpl;
import com.alibaba.doraemon.statistics.Statistics;
import com.alibaba.doraemon.statistics.unify.UnifyStatistics;
import com.alibaba.mtl.appmonitor.model.DimensionSet;
import com.alibaba.mtl.appmonitor.model.DimensionValueSet;
import com.alibaba.mtl.appmonitor.model.MeasureSet;
import com.alibaba.mtl.appmonitor.model.MeasureValueSet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the registered monitor points and writes every event to the log. A stat commit for a
 * point that was never registered is dropped.
 */
public class StatisticsImpl implements Statistics {
    private static final String TAG = "Statistics";

    /**
     * Guarded by synchronizing on the set itself; keys are added and never removed.
     */
    private final Set<String> mRegistered = new HashSet<>();
    /** Full-flow statistics by module and point, one each. */
    private final Map<String, UnifyStatistics> mFullFlowStatistics = new HashMap<>();
    /**
     * Read only when building log lines; until userLogin is called it is logged as "user=null".
     */
    private String mUserId;

    /**
     * Whether statistics are collected: a context is needed and the stat switch is on (the
     * default).
     */
    public static boolean enableStat(Context context) {
        return context != null && DoraemonSwitch.isFeatureOpen("general", "stat_enable_android", true);
    }

    @Override
    public void initTBS(Application application, String channel, int runningMode, String appKey, String secret) {
        // Logs the channel, mode and app key; the secret is not logged and nothing is initialised.
        DoraemonLog.i(TAG, "init channel=" + channel + " mode=" + runningMode + " appKey=" + appKey);
    }

    @Override
    public void userLogin(String userId) {
        mUserId = userId;
    }

    @Override
    public void register(String module, String point, MeasureSet measures) {
        register(module, point, null, measures, false);
    }

    @Override
    public void register(String module, String point, DimensionSet dimensions, MeasureSet measures) {
        register(module, point, dimensions, measures, false);
    }

    @Override
    public void register(String module, String point, DimensionSet dimensions, MeasureSet measures, boolean commitDetail) {
        // Dimensions, measures and commitDetail are ignored; only the key is kept, so registering
        // twice has no further effect.
        synchronized (mRegistered) {
            mRegistered.add(module + "/" + point);
        }
    }

    @Override
    public void registerStatEvent(String module, String point, Set<String> dimensions, Set<String> measures) {
        // Adds the same key as register, so a point registered either way passes the check in both
        // commit methods.
        register(module, point, null, null, false);
    }

    @Override
    public void commit(String module, String point, DimensionValueSet dimensions, MeasureValueSet measures) {
        if (!isRegistered(module, point)) {
            DoraemonLog.w(TAG, "commit to unregistered point " + module + "/" + point);
            return;
        }
        // A null value set is logged as "null" instead of being read.
        log("stat", module, point, dimensions == null ? null : dimensions.getMap(),
                measures == null ? null : measures.getMap());
    }

    @Override
    public void commitStatEvent(String module, String point, Map<String, String> dimensions, Map<String, Double> measures) {
        if (!isRegistered(module, point)) {
            DoraemonLog.w(TAG, "commit to unregistered point " + module + "/" + point);
            return;
        }
        log("stat", module, point, dimensions, measures);
    }

    @Override
    public void commitCountEvent(String module, String point, double value) {
        // Count and rate events skip the registration check. For example, commitCountEvent("m",
        // "p", 2.0) logs "count m/p user=null null 2.0" before any login.
        log("count", module, point, null, value);
    }

    @Override
    public void commitCountEvent(String module, String point, String arg, double value) {
        log("count", module, point, arg, value);
    }

    @Override
    public void commitRateSuccess(String module, String point) {
        log("success", module, point, null, null);
    }

    @Override
    public void commitRateFail(String module, String point, String errorCode, String errorMsg) {
        log("fail", module, point, errorCode, errorMsg);
    }

    @Override
    public void commitRateFail(String module, String point, String arg, String errorCode, String errorMsg) {
        // The error code and message are joined with a space, for example "E1" and "timeout"
        // become "E1 timeout".
        log("fail", module, point, arg, errorCode + " " + errorMsg);
    }

    @Override
    public UnifyStatistics getFullFlowUnifyStatistics(String module, String monitorPoint) {
        String key = module + "/" + monitorPoint;
        // The lock covers both get and put, so two threads asking for the same key receive the
        // same instance.
        synchronized (mFullFlowStatistics) {
            UnifyStatistics statistics = mFullFlowStatistics.get(key);
            if (statistics == null) {
                statistics = new FullFlowUnifyStatisticsImpl(Doraemon.getContext(), module, monitorPoint);
                mFullFlowStatistics.put(key, statistics);
            }
            return statistics;
        }
    }

    private boolean isRegistered(String module, String point) {
        synchronized (mRegistered) {
            return mRegistered.contains(module + "/" + point);
        }
    }

    private void log(String type, String module, String point, Object arg, Object value) {
        DoraemonLog.i(TAG, type + " " + module + "/" + point + " user=" + mUserId + " " + arg + " " + value);
    }
}
