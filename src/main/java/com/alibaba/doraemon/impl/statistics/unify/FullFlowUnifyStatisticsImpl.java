/*
 * Commits full-flow records (FullFlowUnifyStatisticsModel) to one module and point, "unify" and
 * "full_flow" unless the scene names others. Besides the unified dimensions and measures, each
 * record carries the failing step and, per step, its result (s_r_N) and cost (s_c_N). A business
 * type's steps take slots 1 to 20 in the order they first start; remove forgets that order.
 */
package com.alibaba.doraemon.impl.statistics.unify;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.doraemon.impl.statistics.StatisticsImpl;
import com.alibaba.doraemon.impl.statistics.unify.model.FullFlowUnifyStatisticsModel;
import com.alibaba.doraemon.impl.statistics.unify.model.UnifyStatisticsModel;
import com.alibaba.mtl.appmonitor.model.DimensionSet;
import com.alibaba.mtl.appmonitor.model.DimensionValueSet;
import com.alibaba.mtl.appmonitor.model.MeasureSet;
import com.alibaba.mtl.appmonitor.model.MeasureValue;
import com.alibaba.mtl.appmonitor.model.MeasureValueSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Builds on UnifyStatisticsImpl, whose sStatistics, mContext and mIsRegistered fields decide
 * whether registration and commits take place.
 */
public class FullFlowUnifyStatisticsImpl extends UnifyStatisticsImpl {
    /**
     * Twenty slots are registered, so a business type reports at most 20 distinct step names; any
     * later new name is left out of every commit.
     */
    private static final int STEP_SLOTS = 20;
    private static final String DIMENSION_KEY_ERROR_STEP = "err_step";

    private final String mModule;
    private final String mMonitorPoint;
    /** Step names by business type, in slot order. */
    private final ConcurrentHashMap<String, List<String>> mStepSlots = new ConcurrentHashMap<String, List<String>>();

    public FullFlowUnifyStatisticsImpl(Context context, String module, String monitorPoint) {
        super(context);
        // An empty or null module or point falls back to a default; for example, ("", null) gives
        // module "unify" and point "full_flow".
        mModule = TextUtils.isEmpty(module) ? "unify" : module;
        mMonitorPoint = TextUtils.isEmpty(monitorPoint) ? "full_flow" : monitorPoint;
    }

    @Override
    public void register() {
        // Registration covers the unified keys plus err_step, s_r_1 to s_r_20 as dimensions and
        // s_c_1 to s_c_20 as measures. mIsRegistered is set only when sStatistics exists, so
        // commit tries again later.
        DimensionSet dimensions = DimensionSet.create();
        for (String key : new String[] {DIMENSION_KEY_VERSION, DIMENSION_KEY_BIZ_TYPE, DIMENSION_KEY_SUB_TYPE,
                DIMENSION_KEY_MIME, DIMENSION_KEY_RESULT, DIMENSION_KEY_STATUS_CODE, DIMENSION_KEY_ERROR_CODE,
                DIMENSION_KEY_NETWORK_CHANGE, DIMENSION_KEY_BACKGROUD, DIMENSION_KEY_ERROR_STEP, DIMENSION_KEY_RES1,
                DIMENSION_KEY_RES2, DIMENSION_KEY_RES3, DIMENSION_KEY_RES4}) {
            dimensions.addDimension(key);
        }
        MeasureSet measures = MeasureSet.create();
        for (String key : new String[] {MEASURE_KEY_TOTAL_COST, MEASURE_KEY_RATE, MEASURE_KEY_TOTAL_SIZE,
                MEASURE_KEY_TRANSFER_SIZE}) {
            measures.addMeasure(key);
        }
        for (int slot = 1; slot <= STEP_SLOTS; slot++) {
            dimensions.addDimension("s_r_" + slot);
            measures.addMeasure("s_c_" + slot);
        }
        if (sStatistics != null) {
            sStatistics.register(mModule, mMonitorPoint, dimensions, measures, true);
            mIsRegistered = true;
        }
    }

    @Override
    public void commit(UnifyStatisticsModel model) {
        // Models of any other type, a missing sStatistics, or statistics disabled for this context
        // all return before registration is even attempted.
        if (!(model instanceof FullFlowUnifyStatisticsModel) || sStatistics == null
                || !StatisticsImpl.enableStat(mContext)) {
            return;
        }
        if (!mIsRegistered) {
            register();
        }
        FullFlowUnifyStatisticsModel flow = (FullFlowUnifyStatisticsModel) model;
        DimensionValueSet dimensions = DimensionValueSet.create()
                .setValue(DIMENSION_KEY_VERSION, flow.version)
                .setValue(DIMENSION_KEY_BIZ_TYPE, flow.bizType)
                .setValue(DIMENSION_KEY_SUB_TYPE, flow.subType)
                .setValue(DIMENSION_KEY_MIME, flow.mime)
                .setValue(DIMENSION_KEY_RESULT, flow.result)
                .setValue(DIMENSION_KEY_STATUS_CODE, flow.statusCode)
                .setValue(DIMENSION_KEY_ERROR_CODE, flow.errorCode)
                .setValue(DIMENSION_KEY_NETWORK_CHANGE, flow.networkChange)
                .setValue(DIMENSION_KEY_BACKGROUD, flow.background)
                .setValue(DIMENSION_KEY_ERROR_STEP, flow.errorStep)
                .setValue(DIMENSION_KEY_RES1, flow.dimenRes1)
                .setValue(DIMENSION_KEY_RES2, flow.dimenRes2)
                .setValue(DIMENSION_KEY_RES3, flow.dimenRes3)
                .setValue(DIMENSION_KEY_RES4, flow.dimenRes4);
        MeasureValueSet measures = MeasureValueSet.create()
                .setValue(MEASURE_KEY_TOTAL_COST, MeasureValue.create(flow.cost))
                .setValue(MEASURE_KEY_RATE, MeasureValue.create(flow.rate))
                .setValue(MEASURE_KEY_TOTAL_SIZE, MeasureValue.create(flow.totalSize))
                .setValue(MEASURE_KEY_TRANSFER_SIZE, MeasureValue.create(flow.transferSize));

        // Steps are copied out of subFlowMap and sorted by startTime, so new names claim slots in
        // start order; for example, in a fresh type "connect" at 5 gets slot 1 and "dns" at 10
        // gets slot 2.
        List<FullFlowUnifyStatisticsModel.SubFlowStatisticsModel> steps =
                new ArrayList<FullFlowUnifyStatisticsModel.SubFlowStatisticsModel>(flow.subFlowMap.values());
        Collections.sort(steps, new Comparator<FullFlowUnifyStatisticsModel.SubFlowStatisticsModel>() {
            @Override
            public int compare(FullFlowUnifyStatisticsModel.SubFlowStatisticsModel a,
                    FullFlowUnifyStatisticsModel.SubFlowStatisticsModel b) {
                return Long.compare(a.startTime, b.startTime);
            }
        });
        // The slot list is shared by every commit of this business type. Locking on it keeps the
        // indexOf-then-add sequence atomic against other commits of the same type.
        List<String> slots = slotsOf(flow.bizType);
        synchronized (slots) {
            for (FullFlowUnifyStatisticsModel.SubFlowStatisticsModel step : steps) {
                int slot = slots.indexOf(step.step);
                // A known name reuses its slot. A new name is appended only while fewer than 20
                // are held; otherwise slot stays -1 and the step is skipped.
                if (slot < 0 && slots.size() < STEP_SLOTS) {
                    slots.add(step.step);
                    slot = slots.size() - 1;
                }
                if (slot >= 0) {
                    // Slots are zero-based but keys are one-based, so list index 0 writes s_r_1
                    // and s_c_1.
                    dimensions.setValue("s_r_" + (slot + 1), step.result);
                    measures.setValue("s_c_" + (slot + 1), MeasureValue.create(step.cost));
                }
            }
        }
        // The commit runs after the slot lock is released.
        sStatistics.commit(mModule, mMonitorPoint, dimensions, measures);
    }

    /** Forgets the step slots of a business type, so its next flow numbers its steps afresh. */
    public void remove(String bizType) {
        // A null bizType maps to the "" key, the same key slotsOf uses.
        mStepSlots.remove(bizType == null ? "" : bizType);
    }

    private List<String> slotsOf(String bizType) {
        // ConcurrentHashMap rejects null keys, so a null business type is stored under "".
        String key = bizType == null ? "" : bizType;
        List<String> slots = mStepSlots.get(key);
        if (slots == null) {
            slots = new ArrayList<String>();
            // If two threads create a list at once, putIfAbsent keeps the first, and the losing
            // thread adopts it so both share one slot order.
            List<String> raced = mStepSlots.putIfAbsent(key, slots);
            if (raced != null) {
                slots = raced;
            }
        }
        return slots;
    }
}
