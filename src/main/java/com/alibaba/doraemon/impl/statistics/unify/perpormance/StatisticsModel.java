/*
 * Groups the dimension index constants used by setDimenRes with the per-id model and last-step
 * record kept by AbsFullFlowPerformance.
 */
package com.alibaba.doraemon.impl.statistics.unify.perpormance;

import com.alibaba.doraemon.impl.statistics.unify.model.FullFlowUnifyStatisticsModel;

import java.util.HashSet;
import java.util.Set;

public interface StatisticsModel {
    public static final int RES_INDEX_1 = 1;
    public static final int RES_INDEX_2 = 2;
    public static final int RES_INDEX_3 = 3;
    public static final int RES_INDEX_4 = 4;
    static class BaseStatisticModel{
        public String statisticId;
        public String version = "1.0";
        FullFlowUnifyStatisticsModel fullFlowUnifyStatisticsModel;

        public BaseStatisticModel(){}

        /**
         * Field initializers run before this body, so the new model gets version 1.0. The no-arg
         * constructor leaves the model null, which the performance code checks for.
         */
        public BaseStatisticModel(String bizType){
            fullFlowUnifyStatisticsModel = new FullFlowUnifyStatisticsModel();
            fullFlowUnifyStatisticsModel.bizType = bizType;
            fullFlowUnifyStatisticsModel.version = version;
        }

        /**
         * Shared by every instance; codes added here make commitFailed take the user-failure path.
         */
        protected static Set<String> userError = new HashSet<>();

        public boolean isUserError(String errorCode){
            return userError.contains(errorCode);
        }
    }

    static class StepInfoModel{
        public String step;
        public String stepErrorCode;
    }
}
