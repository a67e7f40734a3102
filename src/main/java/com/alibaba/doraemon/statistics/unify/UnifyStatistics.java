/*
 * Commits one record of the unified statistics schema (version, business type, result, codes,
 * cost, rate and sizes) that a caller filled in.
 */
package com.alibaba.doraemon.statistics.unify;

import com.alibaba.doraemon.impl.statistics.unify.model.UnifyStatisticsModel;

public interface UnifyStatistics {
    void commit(UnifyStatisticsModel model);
}
