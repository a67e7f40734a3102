/*
 * Decides for each kind of statistics commit whether it is held back (true) before it is sent.
 */
package com.alibaba.doraemon.impl.statistics.interceptor;

import com.alibaba.mtl.appmonitor.model.DimensionValueSet;
import com.alibaba.mtl.appmonitor.model.MeasureValueSet;

import java.util.Map;

/**
 * There is one method per commit overload, so an implementation sees exactly the arguments of the
 * commit it may hold back; returning false lets that commit go ahead.
 */
public interface IStatisticInterceptor {
    /**
     * Carries only the module, the point and one measure value, with no dimensions.
     */
    boolean commit(String module, String point, double measureValue);

    boolean commit(String module, String point, DimensionValueSet dimensionValues, double measureValue);

    boolean commit(String module, String point, DimensionValueSet dimensionValues, MeasureValueSet measureValues);

    boolean commitCountEvent(String module, String point, double value);

    boolean commitCountEvent(String module, String point, String arg1, double value);

    boolean commitRateFail(String module, String point, String productInfo, String errorCode);

    boolean commitRateFail(String module, String point, String productInfo, String sessionId, String errorCode);

    boolean commitRateSuccess(String module, String point);

    boolean commitRateSuccess(String module, String point, String productInfo);

    /**
     * Unlike the value-set overloads, dimensions and measures arrive here as plain maps keyed by
     * name.
     */
    boolean commitStatEvent(String module, String point, Map<String, String> dimensionValues, Map<String, Double> measureValues);
}
