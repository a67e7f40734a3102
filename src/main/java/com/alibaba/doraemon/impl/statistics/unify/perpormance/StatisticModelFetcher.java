/*
 * Gives a Performance the fresh model to fill for a statistic id, or null to skip that id.
 */
package com.alibaba.doraemon.impl.statistics.unify.perpormance;

public interface StatisticModelFetcher {
    StatisticsModel.BaseStatisticModel getStatisticModelById(String statisticId);
}
