/*
 * Process-wide entry for the network core's statistic points: register declares a point's
 * dimension and measure names, commit reports one event. Both go to the statistic set with
 * setStatistic; until one is set they are dropped.
 */
package com.alibaba.doraemon.stats;

import java.util.List;
import java.util.Map;

public final class CoreStatistic {

    public interface Statistic {
        void register(String module, String point, List<String> dimensions, List<String> measures);

        void commit(String module, String point, Map<String, String> dimensionValues, Map<String, Double> measureValues);
    }

    private static final CoreStatistic INSTANCE = new CoreStatistic();

    private volatile Statistic mStatistic;

    public static CoreStatistic getInstance() {
        return INSTANCE;
    }

    public void setStatistic(Statistic statistic) {
        mStatistic = statistic;
    }

    public void register(String module, String point, List<String> dimensions, List<String> measures) {
        Statistic statistic = mStatistic;
        if (statistic != null) {
            statistic.register(module, point, dimensions, measures);
        }
    }

    public void commit(String module, String point, Map<String, String> dimensionValues, Map<String, Double> measureValues) {
        Statistic statistic = mStatistic;
        if (statistic != null) {
            statistic.commit(module, point, dimensionValues, measureValues);
        }
    }
}
