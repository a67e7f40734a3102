/*
 * Collects timing and outcome data for one multi-step flow into a single UnifyFlowModel and
 * reports it as one record under the unify module and full_flow point. A caller starts the flow
 * with startStatistics and marks steps with startSubFlow and the endSubFlow methods, or attaches
 * custom values to a step. Flow-wide fields are set through the setters, and the flow ends with
 * commitSuccess or commitFailed. Those two fill the result, cost and error fields, then the
 * private commit flattens the model and its per-step map into dimension and measure sets. Up to 24
 * steps map to fixed slot keys, and the Statistics object and debug flag are borrowed from
 * UnifyStatisticsImpl.
 */
package com.alibaba.doraemon.impl.statistics.unify;

import android.os.SystemClock;
import android.util.Log;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.impl.statistics.StatisticsImpl;
import com.alibaba.doraemon.impl.statistics.unify.model.UnifyFlowModel;
import com.alibaba.doraemon.impl.statistics.unify.model.UnifyFlowModel.SubFlowStatisticsModel;
import com.alibaba.doraemon.performance.DDStringBuilder;
import com.alibaba.doraemon.performance.DDStringBuilderProxy;
import com.alibaba.doraemon.statistics.Statistics;
import com.alibaba.doraemon.statistics.unify.UnityFlow;
import com.alibaba.doraemon.utils.CommonUtils;
import com.alibaba.mtl.appmonitor.model.DimensionValueSet;
import com.alibaba.mtl.appmonitor.model.MeasureValue;
import com.alibaba.mtl.appmonitor.model.MeasureValueSet;

import java.util.Map;

public class UnityFlowImpl implements UnityFlow {

    private static final String               BIZ_TYPE_PREFIX              = "s_";

    /**
     * <pre>
     * Dimension
     * version,biztype,channel_type,vip_flag,bg,net_change,err_code,err_step,mime,result,statuscode,
     * s_r_1,s_r_2,s_r_3,s_r_4,s_r_5,s_r_6,s_r_7,s_r_8,s_r_9,s_r_10,s_r_11,s_r_12,s_r_13,
     * s_r_14,s_r_15,s_r_16,s_r_17,s_r_18,s_r_19,s_r_20,d_res1,d_res2,d_res3,d_res4
     * </pre>
     */
    private static final String[] DIMENSION_KEY_STEP_RESULTS           = { "s_r_1", "s_r_2", "s_r_3", "s_r_4",
            "s_r_5", "s_r_6", "s_r_7", "s_r_8", "s_r_9", "s_r_10", "s_r_11", "s_r_12", "s_r_13", "s_r_14", "s_r_15",
            "s_r_16", "s_r_17", "s_r_18", "s_r_19", "s_r_20",
            UnifyStatisticsImpl.DIMENSION_KEY_RES1, UnifyStatisticsImpl.DIMENSION_KEY_RES2,
            UnifyStatisticsImpl.DIMENSION_KEY_RES3, UnifyStatisticsImpl.DIMENSION_KEY_RES4 };

    /**
     * <pre>
     * Measure
     * cost,rate,total_size,transfer_size,s_c_1,s_c_2,s_c_3,s_c_4,s_c_5,s_c_6,s_c_7,s_c_8,s_c_9,s_c_10,
     * s_c_11,s_c_12,s_c_13,s_c_14,s_c_15,s_c_16,s_c_17,s_c_18,s_c_19,s_c_20,m_res1,m_res2,m_res3,m_res4
     * </pre>
     */
    private static final String[] MEASURE_KEY_STEP_COSTS              = { "s_c_1", "s_c_2", "s_c_3", "s_c_4", "s_c_5",
            "s_c_6", "s_c_7", "s_c_8", "s_c_9", "s_c_10", "s_c_11", "s_c_12", "s_c_13", "s_c_14", "s_c_15", "s_c_16",
            "s_c_17", "s_c_18", "s_c_19", "s_c_20", UnifyStatisticsImpl.MEASURE_KEY_RES1,
            UnifyStatisticsImpl.MEASURE_KEY_RES2, UnifyStatisticsImpl.MEASURE_KEY_RES3,
            UnifyStatisticsImpl.MEASURE_KEY_RES4 };

    /**
     * Same strings as the measure keys in UnifyStatisticsImpl, so flow records use the same
     * measure names.
     */
    private static final String               MEASURE_KEY_RATE             = "rate";
    private static final String               MEASURE_KEY_TOTAL_SIZE       = "total_size";
    private static final String               MEASURE_KEY_TRANSFER_SIZE    = "transfer_size";
    private static final String               MEASURE_KEY_TOTAL_COST       = "cost";

    private static final String               MODULE                       = "unify";
    private static final String               MONITOR_POINT                = "full_flow";

    /**
     * Index i here pairs with index i of both key arrays, and all three hold 24 entries. ARG_1 to
     * ARG_20 fill s_r_n and s_c_n, and ARG_21 to ARG_24 fill d_res1 to d_res4 and m_res1 to
     * m_res4. A new argument needs a key added at the same position in both arrays, or the loop in
     * commit reads past their end.
     */
    private static final UnityFlow.ARGS[]           ALL_ARGS                     = { UnityFlow.ARGS.ARG_1,
            UnityFlow.ARGS.ARG_2, UnityFlow.ARGS.ARG_3, UnityFlow.ARGS.ARG_4, UnityFlow.ARGS.ARG_5,
            UnityFlow.ARGS.ARG_6, UnityFlow.ARGS.ARG_7,
            UnityFlow.ARGS.ARG_8, UnityFlow.ARGS.ARG_9, UnityFlow.ARGS.ARG_10, UnityFlow.ARGS.ARG_11,
            UnityFlow.ARGS.ARG_12, UnityFlow.ARGS.ARG_13, UnityFlow.ARGS.ARG_14,
            UnityFlow.ARGS.ARG_15, UnityFlow.ARGS.ARG_16, UnityFlow.ARGS.ARG_17, UnityFlow.ARGS.ARG_18, UnityFlow.ARGS.ARG_19,
            UnityFlow.ARGS.ARG_20, UnityFlow.ARGS.ARG_21, UnityFlow.ARGS.ARG_22, UnityFlow.ARGS.ARG_23, UnityFlow.ARGS.ARG_24 };

    /**
     * The one model this instance writes into. No method here clears it, so values set before one
     * commit remain for any later commit on the same instance.
     */
    private final UnifyFlowModel              mUnifyFlowModel              = new UnifyFlowModel();

    @Override
    public void startStatistics(String bizType, int version) {
        mUnifyFlowModel.bizType = (BIZ_TYPE_PREFIX + bizType);
        mUnifyFlowModel.version = String.valueOf(version);
        // This is the baseline for the commit methods that take no cost argument. Committing
        // without calling this first measures from whatever startTime the model already holds.
        mUnifyFlowModel.startTime = SystemClock.elapsedRealtime();
    }

    /**
     * Registers the given statistics object only if it has not registered yet; a null argument
     * skips registration altogether.
     */
    public UnityFlowImpl(FullFlowUnifyStatisticsImpl statisticsImpl) {
        if (statisticsImpl != null && !statisticsImpl.mIsRegistered) {
            statisticsImpl.register();
        }
    }

    private void commit(final UnifyFlowModel uni) {
        // Unlike UnifyStatisticsImpl.commit, the enableStat check below applies even in debug
        // mode.
        if (uni == null) {
            return;
        }

        // 忽略统计
        if (!StatisticsImpl.enableStat(Doraemon.getContext())) {
            return;
        }

        // dimension value
        DimensionValueSet dim = DimensionValueSet.create();
        dim.setValue(UnifyStatisticsImpl.DIMENSION_KEY_VERSION, uni.version);
        dim.setValue(UnifyStatisticsImpl.DIMENSION_KEY_BIZ_TYPE, uni.bizType);
        dim.setValue(UnifyStatisticsImpl.DIMENSION_KEY_SUB_TYPE, uni.subType);
        dim.setValue(UnifyStatisticsImpl.DIMENSION_KEY_MIME, uni.mime);
        dim.setValue(UnifyStatisticsImpl.DIMENSION_KEY_VIP_FLAG, uni.vipFlag);
        dim.setValue(UnifyStatisticsImpl.DIMENSION_KEY_CHANNEL_TYPE, uni.channelType);
        dim.setValue(UnifyStatisticsImpl.DIMENSION_KEY_RESULT, uni.result);
        dim.setValue(UnifyStatisticsImpl.DIMENSION_KEY_ERROR_CODE, uni.errorCode);
        dim.setValue(UnifyStatisticsImpl.DIMENSION_KEY_STATUS_CODE, uni.statusCode);
        dim.setValue(UnifyStatisticsImpl.DIMENSION_KEY_BACKGROUD, uni.background);
        dim.setValue(UnifyStatisticsImpl.DIMENSION_KEY_NETWORK_CHANGE, uni.networkChange);
        // The step loop below can replace these reserve values, because steps ARG_21 to ARG_24
        // write the same keys afterwards.
        dim.setValue(UnifyStatisticsImpl.DIMENSION_KEY_RES1, uni.dimenRes1);
        dim.setValue(UnifyStatisticsImpl.DIMENSION_KEY_RES2, uni.dimenRes2);
        dim.setValue(UnifyStatisticsImpl.DIMENSION_KEY_RES3, uni.dimenRes3);
        dim.setValue(UnifyStatisticsImpl.DIMENSION_KEY_RES4, uni.dimenRes4);
        // Only commitFailed sets this to the step name; on success it keeps whatever the model
        // held before.
        dim.setValue("err_step", uni.errorStep);

        // measure value
        MeasureValueSet mv = MeasureValueSet.create();
        mv.setValue(MEASURE_KEY_RATE, MeasureValue.create(uni.rate));
        mv.setValue(MEASURE_KEY_TOTAL_SIZE, MeasureValue.create(uni.totalSize));
        mv.setValue(MEASURE_KEY_TRANSFER_SIZE, MeasureValue.create(uni.transferSize));
        mv.setValue(MEASURE_KEY_TOTAL_COST, MeasureValue.create(uni.cost));
        mv.setValue(UnifyStatisticsImpl.MEASURE_KEY_RES1, MeasureValue.create(uni.measureRes1));
        mv.setValue(UnifyStatisticsImpl.MEASURE_KEY_RES2, MeasureValue.create(uni.measureRes2));
        mv.setValue(UnifyStatisticsImpl.MEASURE_KEY_RES3, MeasureValue.create(uni.measureRes3));
        mv.setValue(UnifyStatisticsImpl.MEASURE_KEY_RES4, MeasureValue.create(uni.measureRes4));

        Map<String, SubFlowStatisticsModel> subFlowMap = uni.subFlowMap;

        for (int ii = 0; ii < ALL_ARGS.length; ii++) {
            UnityFlow.ARGS args = ALL_ARGS[ii];
            String dimension = DIMENSION_KEY_STEP_RESULTS[ii];
            String measure = MEASURE_KEY_STEP_COSTS[ii];
            // Steps are looked up by the argument's arg string. A step that was never started or
            // customised has no entry and leaves both of its slot keys unset.
            SubFlowStatisticsModel model = subFlowMap.get(args.arg);

            if (model != null) {
                String customDimension = model.customDimension;
                Double customMeasure = model.customMeasure;

                // With no custom values the step reports its own result and cost. Once either
                // custom value is set, that step's result and cost are dropped. For example,
                // setCustomMeasure(ARG_3, 5.0) alone yields s_c_3 = 5.0 and no s_r_3, even if the
                // step ended with Y.
                if (customDimension == null && customMeasure == null) {
                    dim.setValue(dimension, model.result);
                    mv.setValue(measure, MeasureValue.create(model.cost));
                }
                else {
                    if (customDimension != null) {
                        dim.setValue(dimension, customDimension);
                    }

                    if (customMeasure != null) {
                        mv.setValue(measure, MeasureValue.create(customMeasure));
                    }
                }
            }
        }

        // Same key=value logging as UnifyStatisticsImpl, here under the unify:full_flow prefix.
        if (UnifyStatisticsImpl.isOpenDebug()) {
            DDStringBuilder ddString = DDStringBuilderProxy.getDDStringBuilder();
            Map<String, String> dimensionMap = dim.getMap();
            for (String key : dimensionMap.keySet()) {
                String value = dimensionMap.get(key);
                ddString.append(key).append("=").append(value).append(",");
            }
            Map<String, MeasureValue> measureMap = mv.getMap();

            for (String key : measureMap.keySet()) {
                MeasureValue measureValue = measureMap.get(key);
                Double value = measureValue.getValue();
                ddString.append(key).append("=").append(value).append(",");
            }
            Log.e("UnifyStatistics", CommonUtils.getAppendString(MODULE, ":", MONITOR_POINT, ":Data=", ddString.toString()));
        }

        // When the shared Statistics object is null, the record is built and possibly logged, but
        // never sent.
        Statistics statistics = UnifyStatisticsImpl.sStatistics;
        if (statistics != null) {
            statistics.commit(MODULE, MONITOR_POINT, dim, mv);
        }
    }

    @Override
    public void commitFailed(UnityFlow.ARGS step, String errorCode, String statusCode) {
        // Elapsed time since startStatistics, read from the elapsedRealtime clock, so changes to
        // the wall clock do not affect it.
        long cost = SystemClock.elapsedRealtime() - mUnifyFlowModel.startTime;
        commitFailed(step, errorCode, statusCode, cost);
    }

    @Override
    public void commitFailed(UnityFlow.ARGS step, String errorCode, String statusCode, long cost) {
        UnifyFlowModel uni = mUnifyFlowModel;
        // rate is not computed on failure, so it keeps whatever value the model already holds.
        uni.result = "N";
        uni.cost = cost;
        // A null step, error code or status code becomes an empty string, so this path never
        // writes null into these dimensions.
        uni.errorStep = step == null ? "" : step.arg;
        uni.errorCode = errorCode == null ? "" : errorCode;
        uni.statusCode = statusCode == null ? "" : statusCode;
        commit(uni);
    }

    @Override
    public void commitSuccess() {
        long cost = SystemClock.elapsedRealtime() - mUnifyFlowModel.startTime;
        commitSuccess(cost);
    }

    @Override
    public void commitSuccess(long cost) {
        UnifyFlowModel uni = mUnifyFlowModel;
        uni.result = "Y";
        uni.cost = cost;
        // The rate is transfer size per unit of cost: a transfer size of 2048 over a cost of 512
        // gives 4.0. A cost of zero or less reports 0 instead of an infinite, NaN or negative
        // rate.
        uni.rate = cost <= 0 ? 0 : 1.0d * uni.transferSize / cost;
        commit(uni);
    }

    @Override
    public void endSubFlowFail(UnityFlow.ARGS step) {
        if (step == null) {
            return;
        }

        // Ending a step that has no entry is ignored. Within this class, only startSubFlow and the
        // setCustom methods call getAndCreateStep.
        SubFlowStatisticsModel model = mUnifyFlowModel.getStep(step);

        if (model == null) {
            return;
        }

        model.result = "N";
        // Measured from the step's own startTime. If startSubFlow was not called for this step,
        // that start time is whatever value the entry was created with.
        model.cost = SystemClock.elapsedRealtime() - model.startTime;
    }

    @Override
    public void endSubFlowFail(UnityFlow.ARGS step, long cost) {
        if (step == null) {
            return;
        }

        SubFlowStatisticsModel model = mUnifyFlowModel.getStep(step);
        if (model == null) {
            return;
        }

        model.result = "N";
        // The explicit cost replaces any timing, and the step's startTime is never read.
        model.cost = cost;
    }

    @Override
    public void endSubFlowSuccess(UnityFlow.ARGS step) {
        if (step == null) {
            return;
        }

        SubFlowStatisticsModel model = mUnifyFlowModel.getStep(step);
        if (model == null) {
            return;
        }

        model.result = "Y";
        // Same as the matching failure variant except that the result is Y.
        model.cost = SystemClock.elapsedRealtime() - model.startTime;
    }

    @Override
    public void endSubFlowSuccess(UnityFlow.ARGS step, long cost) {
        if (step == null) {
            return;
        }

        SubFlowStatisticsModel model = mUnifyFlowModel.getStep(step);
        if (model == null) {
            return;
        }

        model.result = "Y";
        model.cost = cost;
    }

    @Override
    public void setBackground(String background) {
        mUnifyFlowModel.background = background;
    }

    @Override
    public void setCustomDimension(UnityFlow.ARGS step, String dimension) {
        if (step == null) {
            return;
        }

        // Creates the step entry if needed, so a custom value can be set before startSubFlow or
        // without it.
        SubFlowStatisticsModel model = mUnifyFlowModel.getAndCreateStep(step);
        model.customDimension = dimension;
    }

    @Override
    public void setCustomMeasure(UnityFlow.ARGS step, double measure) {
        if (step == null) {
            return;
        }

        SubFlowStatisticsModel model = mUnifyFlowModel.getAndCreateStep(step);
        // The primitive is boxed, so after this call customMeasure is non-null and commit takes
        // the custom branch for this step.
        model.customMeasure = measure;
    }

    @Override
    public void setNetworkChange(String networkChange) {
        mUnifyFlowModel.networkChange = networkChange;
    }

    @Override
    public void setSubType(String subType) {
        mUnifyFlowModel.subType = subType;
    }

    @Override
    public void setTotalSize(long totalSize) {
        // Total size only feeds the total_size measure; the success rate uses the transfer size
        // instead.
        mUnifyFlowModel.totalSize = totalSize;
    }

    @Override
    public void setTransferSize(long transferSize) {
        // Read by commitSuccess when it computes rate, so it must be set before the success commit
        // to count.
        mUnifyFlowModel.transferSize = transferSize;
    }

    @Override
    public void setVipFlag(String vipFlag) {
        mUnifyFlowModel.vipFlag = vipFlag;
    }

    @Override
    public void startSubFlow(UnityFlow.ARGS step) {
        if (step == null) {
            return;
        }

        SubFlowStatisticsModel model = mUnifyFlowModel.getAndCreateStep(step);
        // Calling this again for the same step restarts its timer.
        model.startTime = SystemClock.elapsedRealtime();
    }

}
