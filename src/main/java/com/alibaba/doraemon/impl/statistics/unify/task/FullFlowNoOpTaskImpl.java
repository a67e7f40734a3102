/*
 * The task FullFlowStatisticsManager hands out while statistics are off for a business type: it
 * records and commits nothing.
 */
package com.alibaba.doraemon.impl.statistics.unify.task;

import com.alibaba.doraemon.impl.statistics.unify.StepNames;
import com.alibaba.doraemon.impl.statistics.unify.model.FullFlowUnifyStatisticsModel;

public class FullFlowNoOpTaskImpl implements FullFlowTask {
    @Override
    public void setTimeout(long timeout) {
    }

    @Override
    public void setStartTime(long startTime) {
    }

    @Override
    public void startStep(String stepName) {
    }

    @Override
    public void end() {
    }

    @Override
    public void error(StepNames.CustomError customError) {
    }

    @Override
    public void error(String errorCode, String errorMsg) {
    }

    @Override
    public FullFlowUnifyStatisticsModel getFullFlowUnifyStatisticsModel() {
        return null;
    }

    @Override
    public void reset() {
    }
}
