/*
 * Reports the request stack's usability samples to the STATISTICS artifact: success and failure
 * as rate events, counts as count events.
 */
package com.alibaba.doraemon.impl.statistics.request;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.impl.request.statistics.RequestUsabilityStatistic;
import com.alibaba.doraemon.statistics.Statistics;

import java.util.Map;

/**
 * Maps usability reports onto the STATISTICS artifact's rate and count calls; none of the three
 * methods passes on the dimensions and measures maps it is given.
 */
class RequestUsabilityMonitor implements RequestUsabilityStatistic.UsabilityStatistic {
    @Override
    public void reportSuccess(String module, String point, Map<String, String> dimensions, Map<String, Double> measures) {
        Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
        if (statistics != null) {
            // Only module and point reach the success-rate event.
            statistics.commitRateSuccess(module, point);
        }
    }

    @Override
    public void reportFail(String module, String point, String errorCode, String errorMsg, Map<String, String> dimensions,
            Map<String, Double> measures) {
        Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
        if (statistics != null) {
            // The failure is recorded against module and point together with its error code and
            // message.
            statistics.commitRateFail(module, point, errorCode, errorMsg);
        }
    }

    @Override
    public void reportCount(String module, String point, Map<String, String> dimensions, Map<String, Double> measures) {
        Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
        if (statistics != null) {
            // Each report adds exactly 1 to the count event.
            statistics.commitCountEvent(module, point, 1);
        }
    }
}
