/*
 * Statistics commit interceptor that ignores every argument and decides only from the current
 * network. Each method asks RequestNetworkService whether the device is on a satellite network and
 * returns true, meaning intercept, in that case and false otherwise. Nothing is cached, so a
 * network change takes effect on the very next commit, and on a satellite network every metric
 * kind is held back alike: plain values, dimensioned values, count events, rate success and rate
 * failure, and stat events.
 */
package com.alibaba.doraemon.impl.statistics.interceptor;

import com.alibaba.doraemon.request.RequestNetworkService;
import com.alibaba.mtl.appmonitor.model.DimensionValueSet;
import com.alibaba.mtl.appmonitor.model.MeasureValueSet;

import java.util.Map;

public class StatisticInterceptorImpl implements IStatisticInterceptor {
    @Override
    public boolean commit(String module, String point, double measureValue) {
        // Starts as not intercepted, so any network other than satellite lets the value through.
        boolean interception = false;
        if (RequestNetworkService.getInstance().isSatelliteNetwork()) {
            interception = true;
        }

        return interception;
    }

    @Override
    public boolean commit(String module, String point, DimensionValueSet dimensionValues, double measureValue) {
        boolean interception = false;
        if (RequestNetworkService.getInstance().isSatelliteNetwork()) {
            interception = true;
        }

        return interception;
    }

    @Override
    public boolean commit(String module, String point, DimensionValueSet dimensionValues, MeasureValueSet measureValues) {
        boolean interception = false;
        if (RequestNetworkService.getInstance().isSatelliteNetwork()) {
            interception = true;
        }

        return interception;
    }

    @Override
    public boolean commitCountEvent(String module, String point, double value) {
        boolean interception = false;
        if (RequestNetworkService.getInstance().isSatelliteNetwork()) {
            interception = true;
        }

        return interception;
    }

    @Override
    public boolean commitCountEvent(String module, String point, String arg1, double value) {
        boolean interception = false;
        if (RequestNetworkService.getInstance().isSatelliteNetwork()) {
            interception = true;
        }

        return interception;
    }

    @Override
    public boolean commitRateFail(String module, String point, String productInfo, String errorCode) {
        boolean interception = false;
        if (RequestNetworkService.getInstance().isSatelliteNetwork()) {
            interception = true;
        }

        return interception;
    }

    @Override
    public boolean commitRateFail(String module, String point, String productInfo, String sessionId, String errorCode) {
        boolean interception = false;
        if (RequestNetworkService.getInstance().isSatelliteNetwork()) {
            interception = true;
        }

        return interception;
    }

    @Override
    public boolean commitRateSuccess(String module, String point) {
        boolean interception = false;
        if (RequestNetworkService.getInstance().isSatelliteNetwork()) {
            interception = true;
        }

        return interception;
    }

    @Override
    public boolean commitRateSuccess(String module, String point, String productInfo) {
        boolean interception = false;
        if (RequestNetworkService.getInstance().isSatelliteNetwork()) {
            interception = true;
        }

        return interception;
    }

    @Override
    public boolean commitStatEvent(String module, String point, Map<String, String> dimensionValues, Map<String, Double> measureValues) {
        boolean interception = false;
        if (RequestNetworkService.getInstance().isSatelliteNetwork()) {
            interception = true;
        }

        return interception;
    }

}
