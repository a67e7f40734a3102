/*
 * One started full flow of a business type and key: steps, then end (success) or error, after
 * which the task resets and leaves the manager.
 */
package com.alibaba.doraemon.impl.statistics.unify.task;

import com.alibaba.doraemon.impl.statistics.unify.StepNames;
import com.alibaba.doraemon.impl.statistics.unify.model.FullFlowUnifyStatisticsModel;

public interface FullFlowTask {
    void setTimeout(long timeout);

    void setStartTime(long startTime);

    void startStep(String stepName);

    void end();

    void error(StepNames.CustomError customError);

    void error(String errorCode, String errorMsg);

    /** The model that the task fills, or null for a task that records nothing. */
    FullFlowUnifyStatisticsModel getFullFlowUnifyStatisticsModel();

    void reset();
}
