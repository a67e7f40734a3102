/*
 * Holds one flow's statistics with per-step records keyed by the arg string of a UnityFlow.ARGS
 * value. Each step carries its own result, cost, start time and an optional custom dimension and
 * measure. Steps are created on demand by getAndCreateStep and read by getStep and containsStep.
 */
package com.alibaba.doraemon.impl.statistics.unify.model;

import com.alibaba.doraemon.statistics.unify.UnityFlow;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UnifyFlowModel extends UnifyStatisticsModel {
    public String errorStep = "";
    public final Map<String, SubFlowStatisticsModel> subFlowMap =
            new ConcurrentHashMap<String, SubFlowStatisticsModel>();

    public class SubFlowStatisticsModel {
        public final String step;
        public String result = "";
        public double cost = 0.0;
        public long startTime;
        public String customDimension;
        public Double customMeasure;

        public SubFlowStatisticsModel(String step) {
            this.step = step;
        }
    }

    /**
     * Puts every inherited field back to its starting value, with background and networkChange as
     * the string false and channelType null; subFlowMap entries remain.
     */
    public void clear() {
        version = "";
        bizType = "";
        subType = "";
        vipFlag = "";
        result = "";
        errorCode = "";
        statusCode = "";
        errorStep = "";
        cost = 0;
        rate = 0.0;
        totalSize = 0;
        transferSize = 0;
        startTime = 0;
        mime = "";
        channelType = null;
        background = "false";
        networkChange = "false";
        dimenRes1 = "";
        dimenRes2 = "";
        dimenRes3 = "";
        dimenRes4 = "";
        measureRes1 = 0.0;
        measureRes2 = 0.0;
        measureRes3 = 0.0;
        measureRes4 = 0.0;
    }

    public boolean containsStep(UnityFlow.ARGS flag) {
        return subFlowMap.containsKey(flag.arg);
    }

    /**
     * Get-or-create keyed by flag.arg; a null flag throws NullPointerException here and in the
     * other two step methods.
     */
    public SubFlowStatisticsModel getAndCreateStep(UnityFlow.ARGS flag) {
        SubFlowStatisticsModel model = subFlowMap.get(flag.arg);
        if(model == null) {
            model = new SubFlowStatisticsModel(flag.arg);
            subFlowMap.put(flag.arg, model);
        }
        return model;
    }

    public SubFlowStatisticsModel getStep(UnityFlow.ARGS flag) {
        return subFlowMap.get(flag.arg);
    }
}
