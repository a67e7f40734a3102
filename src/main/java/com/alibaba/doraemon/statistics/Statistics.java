package com.alibaba.doraemon.statistics;

import android.app.Application;

import com.alibaba.mtl.appmonitor.model.DimensionSet;
import com.alibaba.mtl.appmonitor.model.DimensionValueSet;
import com.alibaba.mtl.appmonitor.model.MeasureSet;
import com.alibaba.mtl.appmonitor.model.MeasureValueSet;

import java.util.Map;
import java.util.Set;

public interface Statistics {
    void initTBS(Application application, String channel, int runningMode, String appKey, String secret);

    void userLogin(String userId);

    void register(String module, String point, MeasureSet measures);

    void register(String module, String point, DimensionSet dimensions, MeasureSet measures);

    void register(String module, String point, DimensionSet dimensions, MeasureSet measures, boolean commitDetail);

    void commit(String module, String point, DimensionValueSet dimensions, MeasureValueSet measures);

    void registerStatEvent(String module, String point, Set<String> dimensions, Set<String> measures);

    void commitStatEvent(String module, String point, Map<String, String> dimensions, Map<String, Double> measures);

    void commitCountEvent(String module, String point, double value);

    void commitCountEvent(String module, String point, String arg, double value);

    void commitRateSuccess(String module, String point);

    void commitRateFail(String module, String point, String errorCode, String errorMsg);

    void commitRateFail(String module, String point, String arg, String errorCode, String errorMsg);

    /** The unify statistics that full-flow records of the given module and point are committed to. */
    com.alibaba.doraemon.statistics.unify.UnifyStatistics getFullFlowUnifyStatistics(String module, String monitorPoint);
}
