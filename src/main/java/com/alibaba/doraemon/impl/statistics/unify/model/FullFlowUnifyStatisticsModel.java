/*
 * Holds the timing and outcome of one full flow plus per-step sub-flows keyed by step name.
 * startStatistics or attachStartTime set the flow start, and startSubFlow and endSubFlow time each
 * step. generalSuccessModel or generalFailedModel then stamp the overall result and cost before
 * the model is handed on.
 */
package com.alibaba.doraemon.impl.statistics.unify.model;

import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Unify stati model for FullFlow
 */
public class FullFlowUnifyStatisticsModel extends UnifyStatisticsModel {

    //step
    public String errorStep = "";

    public class SubFlowStatisticsModel {
        public String step;
        public String result = "";
        public long cost = 0;
        public long startTime;

        public SubFlowStatisticsModel(String step) {
            this.step = step;
        }
    }

    /**
     * One entry per step name; repeated startSubFlow calls for a name reuse and restart the same
     * entry.
     */
    public Map<String, SubFlowStatisticsModel> subFlowMap = new ConcurrentHashMap<>();

    public void attachStartTime(long aCurTime) {
        this.startTime = aCurTime;
    }

    public void attachUniqueKey(String aUniqueKey) {
        this.unique = aUniqueKey;
    }

    /**
     * Resets the flow-level fields only; subFlowMap entries, rate, transferSize and unique keep
     * their values.
     */
    public void clear() {
        version = "";
        bizType = "";
        subType = "";
        mime = "";
        startTime = 0;
        result = "";
        cost = 0;
        statusCode = "";
        errorCode = "";
        errorStep = "";
    }

    public void endSubFlow(String step, String stepResult) {
        endSubFlow(step, stepResult, System.currentTimeMillis());
    }

    public void endSubFlow(String step, String stepResult, long curTime) {
        if (TextUtils.isEmpty(step)) {
            return;
        }
        SubFlowStatisticsModel subFlow = subFlowMap.get(step);
        if (subFlow == null) {
            return;
        }
        subFlow.result = stepResult;
        // Cost counts from the latest start of that step, e.g. started at 1000 and ended at 1350
        // gives 350; steps never started are ignored.
        subFlow.cost = curTime - subFlow.startTime;
    }

    public FullFlowUnifyStatisticsModel generalFailedModel(String aErrorStep, String aErrorCode, String aStatusCode) {
        result = "N";
        cost = System.currentTimeMillis() - startTime;

        errorStep = aErrorStep == null ? "" : aErrorStep;
        errorCode = aErrorCode == null ? "" : aErrorCode;
        statusCode = aStatusCode == null ? "" : aStatusCode;

        // Closes the failing step's sub-flow with result N; a null or empty step skips this, while
        // errorStep becomes empty.
        endSubFlow(aErrorStep, "N");
        return this;
    }

    public FullFlowUnifyStatisticsModel generalSuccessModel() {
        result = "Y";
        cost = System.currentTimeMillis() - startTime;
        // Rate is transferSize per millisecond of cost, e.g. 2000 over 500 ms gives 4.0; a zero or
        // negative cost yields 0.0 instead of dividing.
        rate = cost <= 0 ? 0.0 : transferSize / (double)cost;
        return this;
    }

    public void startStatistics(String aBizType, String aVersion) {
        bizType = aBizType;
        version = aVersion;
        startTime = System.currentTimeMillis();
    }

    public void startSubFlow(String step) {
        startSubFlow(step, System.currentTimeMillis());
    }

    public void startSubFlow(String step, long startTime) {
        if (TextUtils.isEmpty(step)) {
            return;
        }
        SubFlowStatisticsModel subFlow = subFlowMap.get(step);
        if (subFlow == null) {
            subFlow = new SubFlowStatisticsModel(step);
            subFlowMap.put(step, subFlow);
        }
        subFlow.step = step;
        subFlow.startTime = startTime;
    }

    public void updateSubFlowCurTime(String step) {
        if (TextUtils.isEmpty(step)) {
            return;
        }
        SubFlowStatisticsModel subFlow = subFlowMap.get(step);
        if (subFlow == null) {
            return;
        }
        subFlow.startTime = System.currentTimeMillis();
    }
}
