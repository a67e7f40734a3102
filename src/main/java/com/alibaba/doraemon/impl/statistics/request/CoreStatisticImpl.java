/*
 * Hands CoreStatistic's points to the STATISTICS artifact as stat events.
 */
package com.alibaba.doraemon.impl.statistics.request;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.statistics.Statistics;
import com.alibaba.doraemon.stats.CoreStatistic;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Forwards each CoreStatistic registration and commit to the STATISTICS artifact found at that
 * moment; when no artifact is installed, the call is dropped and nothing is queued.
 */
class CoreStatisticImpl implements CoreStatistic.Statistic {
    @Override
    public void register(String module, String point, List<String> dimensions, List<String> measures) {
        // The artifact is looked up on every call rather than cached, so one installed later still
        // receives the events that follow.
        Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
        if (statistics != null) {
            // Both lists are copied into new HashSets, which drops duplicate names and any order.
            statistics.registerStatEvent(module, point, new HashSet<String>(dimensions), new HashSet<String>(measures));
        }
    }

    @Override
    public void commit(String module, String point, Map<String, String> dimensionValues, Map<String, Double> measureValues) {
        Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
        if (statistics != null) {
            statistics.commitStatEvent(module, point, dimensionValues, measureValues);
        }
    }
}
