/*
 * Tracks full-flow statistics per statistic id and commits them through the
 * FullFlowUnifyStatisticsImpl supplied by the subclass. begin fetches a model from the
 * StatisticModelFetcher and registers it under the id, and beginSub and endSub time steps and
 * remember the last step. One of commitSuccess, commitFailed or commitUserFailed then removes the
 * id and commits the stamped model. Calls for an id that was never begun, or was already committed
 * or aborted, do nothing.
 */
package com.alibaba.doraemon.impl.statistics.unify.perpormance;

import android.text.TextUtils;

import com.alibaba.doraemon.impl.statistics.unify.FullFlowUnifyStatisticsImpl;
import com.alibaba.doraemon.impl.statistics.unify.model.FullFlowUnifyStatisticsModel;
import com.alibaba.doraemon.impl.statistics.unify.model.UnifyStatisticsModel;
import com.alibaba.doraemon.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

public abstract class AbsFullFlowPerformance implements Performance {

    private final String RESULT_FAILED_FROM_USER = "U";
    /**
     * Active models by statistic id, filled by begin and emptied by the commit methods and abort.
     */
    private Map<String, StatisticsModel.BaseStatisticModel> mStatisticModelMap = new HashMap<>();
    /**
     * Last step seen per id with its step error code, used to name the failing step on a failed
     * commit.
     */
    private Map<String, StatisticsModel.StepInfoModel> mStatisticLastStepMap = new HashMap<>();
    private final String SPLIT_STATISTIC_ID_INFO = "`";

    /**
     * generalFailedModel sets result N, so U must be written after it; the model is then committed
     * and its bizType removed from the impl.
     */
    private void commitUserFailed(FullFlowUnifyStatisticsModel model, String step, String errorCode, String statusCode){
        if(model == null) return;
        model.generalFailedModel(step, errorCode, statusCode);
        model.result = RESULT_FAILED_FROM_USER;
        getUnifyStatisticsImpl().commit(model);
        getUnifyStatisticsImpl().remove(model.bizType);
    }

    @Override
    public void abort(String statisticId) {
        mStatisticModelMap.remove(statisticId);
        mStatisticLastStepMap.remove(statisticId);
    }

    @Override
    public void begin(String statisticId) {
        if (TextUtils.isEmpty(statisticId)) return;
        if (getStatisticModelFetcher() == null) return;
        // Any earlier model for the same id is dropped before fetching, so a failed fetch leaves
        // no stale entry.
        mStatisticModelMap.remove(statisticId);
        StatisticsModel.BaseStatisticModel model = getStatisticModelFetcher().getStatisticModelById(statisticId);
        if(model == null) return;

        // Ids from genStatisticId(bizType, subType) look like biz`sub`time, so the second part
        // becomes subType. Ids from genStatisticId(bizType) hold no backtick and give an empty
        // subType.
        String [] bizTypeArray = statisticId.split(SPLIT_STATISTIC_ID_INFO);
        model.statisticId = statisticId;
        model.fullFlowUnifyStatisticsModel.startTime = System.currentTimeMillis();
        model.fullFlowUnifyStatisticsModel.subType = bizTypeArray.length >= 2 ? bizTypeArray[1] : "";
        mStatisticModelMap.put(statisticId, model);
    }

    @Override
    public void beginSub(String statisticId, String step) {
        StatisticsModel.BaseStatisticModel model = mStatisticModelMap.get(statisticId);
        if(model == null || model.fullFlowUnifyStatisticsModel == null) return;
        StatisticsModel.StepInfoModel stepModel = new StatisticsModel.StepInfoModel();
        stepModel.step = step;
        // Replaces the previous last step, discarding its recorded error code.
        mStatisticLastStepMap.put(statisticId, stepModel);
        model.fullFlowUnifyStatisticsModel.startSubFlow(step);
    }

    @Override
    public void commitFailed(String statisticId, String errorCode) {
        commitFailed(statisticId, null, errorCode);
    }

    @Override
    public void commitFailed(String statisticId, String stepErrorCode, String errorCode) {
        StatisticsModel.BaseStatisticModel model = mStatisticModelMap.remove(statisticId);
        if(model == null || model.fullFlowUnifyStatisticsModel == null) return;
        // The step error code falls back from the argument to the last step's recorded code and
        // then to errorCode. E.g. endSub(id, "upload", "E1") then commitFailed(id, "E9") reports
        // step upload, error code E1 and status code E9.
        StatisticsModel.StepInfoModel stepInfoModel = mStatisticLastStepMap.remove(statisticId);
        String errorStep = "";
        if (stepInfoModel != null) {
            errorStep = stepInfoModel.step;
            if(TextUtils.isEmpty(stepErrorCode)){
                stepErrorCode = stepInfoModel.stepErrorCode;
            }
        }
        if(TextUtils.isEmpty(stepErrorCode)){
            stepErrorCode = errorCode;
        }
        // Codes listed as user errors are committed with result U and removed from the impl;
        // others are committed as ordinary failures.
        if(model.isUserError(errorCode)){
            commitUserFailed(model.fullFlowUnifyStatisticsModel, errorStep, stepErrorCode, errorCode);
        }else{
            getUnifyStatisticsImpl().commit(model.fullFlowUnifyStatisticsModel.generalFailedModel(errorStep, stepErrorCode, errorCode));
        }
    }

    @Override
    public void commitSuccess(String statisticId) {
        if (getUnifyStatisticsImpl() == null) return;
        StatisticsModel.BaseStatisticModel model = mStatisticModelMap.remove(statisticId);
        if (model == null || model.fullFlowUnifyStatisticsModel == null) return;
        mStatisticLastStepMap.remove(statisticId);
        getUnifyStatisticsImpl().commit(model.fullFlowUnifyStatisticsModel.generalSuccessModel());
    }

    @Override
    public void commitUserFailed(String statisticId, String errorCode) {
        StatisticsModel.BaseStatisticModel model = mStatisticModelMap.remove(statisticId);
        if(model == null || model.fullFlowUnifyStatisticsModel == null) return;
        StatisticsModel.StepInfoModel stepInfoModel = mStatisticLastStepMap.remove(statisticId);
        String errorStep = "";
        // Here the errorCode argument wins over the last step's code and also serves as the status
        // code.
        String stepErrorCode = errorCode;
        if (stepInfoModel != null) {
            errorStep = stepInfoModel.step;
            if(TextUtils.isEmpty(errorCode)){
                stepErrorCode = stepInfoModel.stepErrorCode;
            }
        }
        commitUserFailed(model.fullFlowUnifyStatisticsModel, errorStep, stepErrorCode, errorCode);
    }

    @Override
    public void endSub(String statisticId, String step) {
        endSub(statisticId, step, "");
    }

    @Override
    public void endSub(String statisticId, String step, String stepErrorCode) {
        StatisticsModel.BaseStatisticModel model = mStatisticModelMap.get(statisticId);
        if (model == null || model.fullFlowUnifyStatisticsModel == null) return;
        StatisticsModel.StepInfoModel stepModel = mStatisticLastStepMap.get(statisticId);
        if (stepModel != null) {
            stepModel.step = step;
            stepModel.stepErrorCode = stepErrorCode;
        }
        // An empty step error code marks the step Y and any other marks it N; the last step is
        // only updated if beginSub created one.
        String stepResult = TextUtils.isEmpty(stepErrorCode) ? "Y" : "N";
        model.fullFlowUnifyStatisticsModel.endSubFlow(step, stepResult);
    }

    @Override
    public String genStatisticId(String bizType) {
        return StringUtils.getAppendString(bizType, "_", String.valueOf(System.currentTimeMillis()));
    }

    @Override
    public String genStatisticId(String bizType, String subType) {
        return StringUtils.getAppendString(bizType, SPLIT_STATISTIC_ID_INFO, subType, SPLIT_STATISTIC_ID_INFO, String.valueOf(System.currentTimeMillis()));
    }

    public String genStatisticIdPrefix(String bizType, String subType) {

        // Yields biz`sub`, the leading text of every id that genStatisticId(biz, sub) returns.
        return StringUtils.getAppendString(bizType, SPLIT_STATISTIC_ID_INFO,subType,SPLIT_STATISTIC_ID_INFO);
    }

    public abstract StatisticModelFetcher getStatisticModelFetcher();

    public abstract FullFlowUnifyStatisticsImpl getUnifyStatisticsImpl();

    @Override
    public void markExtra(String statisticId, String extra) {
        StatisticsModel.BaseStatisticModel model = mStatisticModelMap.get(statisticId);
        if(model != null && model.fullFlowUnifyStatisticsModel != null){
            // The extra string is stored in the model's mime field.
            model.fullFlowUnifyStatisticsModel.mime = extra;
        }
    }

    @Override
    public void setDimenRes(String statisticId, int index, String value) {
        StatisticsModel.BaseStatisticModel model = mStatisticModelMap.get(statisticId);
        if(model != null && model.fullFlowUnifyStatisticsModel != null){
            // Index 1 to 4 selects dimenRes1 to dimenRes4; other indices are ignored.
            switch (index)
            {
                case StatisticsModel.RES_INDEX_1:
                    model.fullFlowUnifyStatisticsModel.dimenRes1 = value;
                    break;
                case StatisticsModel.RES_INDEX_2:
                    model.fullFlowUnifyStatisticsModel.dimenRes2 = value;
                    break;
                case StatisticsModel.RES_INDEX_3:
                    model.fullFlowUnifyStatisticsModel.dimenRes3 = value;
                    break;
                case StatisticsModel.RES_INDEX_4:
                    model.fullFlowUnifyStatisticsModel.dimenRes4= value;
                    break;
            }
        }
    }
}
