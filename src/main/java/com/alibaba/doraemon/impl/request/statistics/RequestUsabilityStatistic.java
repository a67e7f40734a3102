/*
 * Usability reports of the request stack (success, failure, count of a module's point, with
 * dimensions and measures), each sent for one event in `sampling`, to the statistic the
 * statistics side sets; until one is set they are dropped.
 */
package com.alibaba.doraemon.impl.request.statistics;

import java.util.Map;
import java.util.Random;

public final class RequestUsabilityStatistic {

    public interface UsabilityStatistic {
        void reportSuccess(String module, String point, Map<String, String> dimensions, Map<String, Double> measures);

        void reportFail(String module, String point, String errorCode, String errorMsg, Map<String, String> dimensions,
                Map<String, Double> measures);

        void reportCount(String module, String point, Map<String, String> dimensions, Map<String, Double> measures);
    }

    private static final RequestUsabilityStatistic INSTANCE = new RequestUsabilityStatistic();

    private final Random mRandom = new Random();
    private volatile UsabilityStatistic mStatistic;

    public static RequestUsabilityStatistic getInstance() {
        return INSTANCE;
    }

    public void setUsabilityStatistic(UsabilityStatistic statistic) {
        mStatistic = statistic;
    }

    public void reportSuccess(int sampling, String module, String point, Map<String, String> dimensions,
            Map<String, Double> measures) {
        UsabilityStatistic statistic = sampled(sampling);
        if (statistic != null) {
            statistic.reportSuccess(module, point, dimensions, measures);
        }
    }

    public void reportFail(int sampling, String module, String point, String errorCode, String errorMsg,
            Map<String, String> dimensions, Map<String, Double> measures) {
        UsabilityStatistic statistic = sampled(sampling);
        if (statistic != null) {
            statistic.reportFail(module, point, errorCode, errorMsg, dimensions, measures);
        }
    }

    public void reportCount(int sampling, String module, String point, Map<String, String> dimensions,
            Map<String, Double> measures) {
        UsabilityStatistic statistic = sampled(sampling);
        if (statistic != null) {
            statistic.reportCount(module, point, dimensions, measures);
        }
    }

    /** The statistic when this event is one of the sampled ones, else null. */
    private UsabilityStatistic sampled(int sampling) {
        UsabilityStatistic statistic = mStatistic;
        if (statistic == null || (sampling > 1 && mRandom.nextInt(sampling) != 0)) {
            return null;
        }
        return statistic;
    }
}
