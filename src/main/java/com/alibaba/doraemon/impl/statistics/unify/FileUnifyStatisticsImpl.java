/*
 * Base for file transfer statistics: subclasses name the module and monitor point, while this
 * class defines the shared dimension and measure schema and turns a FileUnifyStatisticsModel into
 * one commit. Registration runs in the constructor, and again from commit while the static flag is
 * still false. Commit then fills the registered dimensions and measures from the model and hands
 * them to the shared sStatistics instance. Nothing is committed when statistics are disabled for
 * the context or when the model is null or of another type.
 */
package com.alibaba.doraemon.impl.statistics.unify;

import android.content.Context;

import com.alibaba.doraemon.impl.statistics.StatisticsImpl;
import com.alibaba.doraemon.impl.statistics.unify.model.FileUnifyStatisticsModel;
import com.alibaba.doraemon.impl.statistics.unify.model.UnifyStatisticsModel;
import com.alibaba.mtl.appmonitor.model.DimensionSet;
import com.alibaba.mtl.appmonitor.model.DimensionValueSet;
import com.alibaba.mtl.appmonitor.model.MeasureSet;
import com.alibaba.mtl.appmonitor.model.MeasureValue;
import com.alibaba.mtl.appmonitor.model.MeasureValueSet;

public abstract class FileUnifyStatisticsImpl extends UnifyStatisticsImpl {

    // dimensions
    protected static final String DIMENSION_KEY_ORG_ID = "org_id";
    protected static final String DIMENSION_KEY_IDC = "idc";
    protected static final String DIMENSION_KEY_LWS_ACCESS = "lws_access";
    protected static final String DIMENSION_KEY_PORT = "port";
    protected static final String DIMENSION_KEY_BACKGROUND_CNT = "background_cnt";
    protected static final String DIMENSION_KEY_RESUME = "resume";
    protected static final String DIMENSION_KEY_VPN = "vpn";
    /**
     * The short keys n_s, u_d and e_msg are filled only for results other than "Y"; see commit.
     */
    protected static final String DIMENSION_KEY_NETWORK_STATE = "n_s";
    protected static final String DIMENSION_KEY_URL_DOMAIN = "u_d";
    protected static final String DIMENSION_KEY_ERROR_MSG = "e_msg";
    
    // measures
    protected static final String MEASURE_KEY_BACKGROUND_TIME = "background_time";
    protected static final String MEASURE_KEY_COST = "cost";
    protected static final String MEASURE_KEY_WAIT_TIME = "wait_time";
    protected static final String MEASURE_KEY_RETRY_COUNT = "retry_count";
    protected static final String MEASURE_KEY_FRAG = "frag";
    
    /**
     * Static, so one flag is shared by every subclass in the process: once any instance has
     * registered, commits from all subclasses skip register.
     */
    protected static boolean sIsRegistered = false;
    
    public FileUnifyStatisticsImpl(Context context) {
        super(context);
        
        // register calls the abstract getModule and getMonitorPoint, so during construction they
        // run before the subclass constructor body and see none of its instance fields yet.
        register();
    }
    
    public abstract String getModule();
    
    public abstract String getMonitorPoint();
    
    @Override
    public void commit(UnifyStatisticsModel statisticsModel) {
        // Checked before any model work, so nothing is built when statistics are off for this
        // context.
        if (!StatisticsImpl.enableStat(mContext)) {
            return;
        }
        if (statisticsModel == null || !(statisticsModel instanceof FileUnifyStatisticsModel)) {
            return;
        }
        FileUnifyStatisticsModel model = (FileUnifyStatisticsModel) statisticsModel;
        
        // Retries registration if it has not happened yet, so the dimension and measure sets exist
        // before values are committed.
        if (!sIsRegistered) {
            register();
        }
        
        DimensionValueSet dimensionValues = DimensionValueSet.create();
        dimensionValues.setValue(DIMENSION_KEY_VERSION, model.version);
        dimensionValues.setValue(DIMENSION_KEY_ORG_ID, String.valueOf(model.orgId));
        dimensionValues.setValue(DIMENSION_KEY_IDC, model.idc);
        dimensionValues.setValue(DIMENSION_KEY_LWS_ACCESS, model.lwsAccess);
        dimensionValues.setValue(DIMENSION_KEY_PORT, model.port);
        dimensionValues.setValue(DIMENSION_KEY_VIP_FLAG, model.vipFlag);
        dimensionValues.setValue(DIMENSION_KEY_BIZ_TYPE, model.bizType);
        dimensionValues.setValue(DIMENSION_KEY_SUB_TYPE, model.subType);
        dimensionValues.setValue(DIMENSION_KEY_MIME, model.mime);
        dimensionValues.setValue(DIMENSION_KEY_CHANNEL_TYPE, model.channelType);
        dimensionValues.setValue(DIMENSION_KEY_RESULT, model.result);
        dimensionValues.setValue(DIMENSION_KEY_STATUS_CODE, model.statusCode);
        dimensionValues.setValue(DIMENSION_KEY_ERROR_CODE, model.errorCode);
        dimensionValues.setValue(DIMENSION_KEY_BACKGROUND_CNT, model.backgroundCnt);
        dimensionValues.setValue(DIMENSION_KEY_RESUME, model.resume);
        dimensionValues.setValue(DIMENSION_KEY_VPN, model.vpn);
        // Failure-only details. For any result other than exactly "Y", the network transition is
        // recorded as start and end type joined by an underscore (start 1 and end 0 give "1_0"),
        // plus the URL domain and error message. A "Y" result leaves these three dimensions unset.
        if (!"Y".equals(model.result)) {
            dimensionValues.setValue(DIMENSION_KEY_NETWORK_STATE, model.startNetWorkType 
                    + "_" + model.endNetWorkType);
            dimensionValues.setValue(DIMENSION_KEY_URL_DOMAIN, model.urlDomain);
            dimensionValues.setValue(DIMENSION_KEY_ERROR_MSG, model.errorMsg);
        }

        // Each measure is wrapped in MeasureValue.create, and its key must match one added to the
        // MeasureSet in register.
        MeasureValueSet measureValues = MeasureValueSet.create();
        measureValues.setValue(MEASURE_KEY_RATE, MeasureValue.create(model.rate));
        measureValues.setValue(MEASURE_KEY_TOTAL_SIZE, MeasureValue.create(model.totalSize));
        measureValues.setValue(MEASURE_KEY_TRANSFER_SIZE, MeasureValue.create(model.transferSize));
        measureValues.setValue(MEASURE_KEY_COST, MeasureValue.create(model.cost));
        measureValues.setValue(MEASURE_KEY_BACKGROUND_TIME, MeasureValue.create(model.backgroundTime));
        measureValues.setValue(MEASURE_KEY_WAIT_TIME, MeasureValue.create(model.waitTime));
        measureValues.setValue(MEASURE_KEY_RETRY_COUNT, MeasureValue.create(model.retryCount));
        measureValues.setValue(MEASURE_KEY_FRAG, MeasureValue.create(model.frag));
        
        // Module and point come from the subclass, so each subclass commits to its own point while
        // sharing this schema.
        sStatistics.commit(getModule(), getMonitorPoint(), dimensionValues, measureValues);
    }

    @Override
    public void register() {
        // These keys must cover every key set in commit, including the three failure-only ones,
        // which stay unset on successful commits.
        DimensionSet dimensionSet = DimensionSet.create();
        dimensionSet.addDimension(DIMENSION_KEY_VERSION);
        dimensionSet.addDimension(DIMENSION_KEY_ORG_ID);
        dimensionSet.addDimension(DIMENSION_KEY_IDC);
        dimensionSet.addDimension(DIMENSION_KEY_LWS_ACCESS);
        dimensionSet.addDimension(DIMENSION_KEY_PORT);
        dimensionSet.addDimension(DIMENSION_KEY_VIP_FLAG);
        dimensionSet.addDimension(DIMENSION_KEY_BIZ_TYPE);
        dimensionSet.addDimension(DIMENSION_KEY_SUB_TYPE);
        dimensionSet.addDimension(DIMENSION_KEY_MIME);
        dimensionSet.addDimension(DIMENSION_KEY_CHANNEL_TYPE);
        dimensionSet.addDimension(DIMENSION_KEY_RESULT);
        dimensionSet.addDimension(DIMENSION_KEY_STATUS_CODE);
        dimensionSet.addDimension(DIMENSION_KEY_ERROR_CODE);
        dimensionSet.addDimension(DIMENSION_KEY_BACKGROUND_CNT);
        dimensionSet.addDimension(DIMENSION_KEY_RESUME);
        dimensionSet.addDimension(DIMENSION_KEY_VPN);
        dimensionSet.addDimension(DIMENSION_KEY_NETWORK_STATE);
        dimensionSet.addDimension(DIMENSION_KEY_URL_DOMAIN);
        dimensionSet.addDimension(DIMENSION_KEY_ERROR_MSG);

        MeasureSet measureSet = MeasureSet.create();
        measureSet.addMeasure(MEASURE_KEY_RATE);
        measureSet.addMeasure(MEASURE_KEY_TOTAL_SIZE);
        measureSet.addMeasure(MEASURE_KEY_TRANSFER_SIZE);
        measureSet.addMeasure(MEASURE_KEY_COST);
        measureSet.addMeasure(MEASURE_KEY_BACKGROUND_TIME);
        measureSet.addMeasure(MEASURE_KEY_WAIT_TIME);
        measureSet.addMeasure(MEASURE_KEY_RETRY_COUNT);
        measureSet.addMeasure(MEASURE_KEY_FRAG);

        // The flag is set only after this call returns, so if register throws it stays false and
        // the next commit tries again.
        sStatistics.register(getModule(), getMonitorPoint(), dimensionSet, measureSet, true);
        sIsRegistered = true;
    }

}
