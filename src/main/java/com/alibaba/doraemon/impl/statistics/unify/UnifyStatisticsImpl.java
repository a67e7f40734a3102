/*
 * Sends one record per call to the statistics artifact fetched from Doraemon, always under the
 * same module and monitor point. A caller fills a UnifyStatisticsModel and passes it to commit.
 * commit checks the stat switch and registers the dimension and measure layout on this instance's
 * first call. It then copies the model's fields into a DimensionValueSet and a MeasureValueSet,
 * may log them, and hands both to the shared Statistics object. UnityFlowImpl reuses the key
 * constants for its own flow records, and the static debug flag both relaxes the stat switch and
 * turns on logging.
 */
package com.alibaba.doraemon.impl.statistics.unify;

import android.content.Context;
import android.util.Log;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.impl.statistics.StatisticsImpl;
import com.alibaba.doraemon.impl.statistics.unify.model.UnifyStatisticsModel;
import com.alibaba.doraemon.performance.DDStringBuilder;
import com.alibaba.doraemon.performance.DDStringBuilderProxy;
import com.alibaba.doraemon.statistics.Statistics;
import com.alibaba.doraemon.statistics.unify.UnifyStatistics;
import com.alibaba.mtl.appmonitor.model.DimensionSet;
import com.alibaba.mtl.appmonitor.model.DimensionValueSet;
import com.alibaba.mtl.appmonitor.model.MeasureSet;
import com.alibaba.mtl.appmonitor.model.MeasureValue;
import com.alibaba.mtl.appmonitor.model.MeasureValueSet;

import java.util.Map;

public class UnifyStatisticsImpl implements UnifyStatistics {

    /**
     * Public so UnityFlowImpl can write the same version key; the other public keys below are
     * shared with it the same way.
     */
    public static final String DIMENSION_KEY_VERSION           = "version";
    protected static final String DIMENSION_KEY_BIZ_TYPE        = "biztype";
    protected static final String DIMENSION_KEY_SUB_TYPE        = "subtype";
    protected static final String DIMENSION_KEY_MIME            = "mime";
    protected static final String DIMENSION_KEY_VIP_FLAG        = "vip_flag";
    protected static final String DIMENSION_KEY_CHANNEL_TYPE    = "channel_type";
    protected static final String DIMENSION_KEY_RESULT          = "result";
    protected static final String DIMENSION_KEY_STATUS_CODE     = "statuscode";
    protected static final String DIMENSION_KEY_ERROR_CODE      = "err_code";

    /**
     * commit here never writes these two keys; only UnityFlowImpl sets them on its flow records.
     */
    protected static final String DIMENSION_KEY_NETWORK_CHANGE  = "net_change";
    protected static final String DIMENSION_KEY_BACKGROUD       = "bg";

    /**
     * <pre>
     * Dimension
     * version,biztype,subtype,mime,vip_flag,channel_type,result,
     * statuscode,err_code,net_change,bg,d_res1,d_res2,d_res3,d_res4
     * </pre>
     */
    protected static final String DIMENSION_KEY_RES1            = "d_res1";
    /**
     * UnityFlowImpl also uses the four d_res keys as the last four entries of its step-result key
     * array. They can therefore be filled either from the model's reserve fields or from steps
     * ARG_21 to ARG_24.
     */
    protected static final String DIMENSION_KEY_RES2            = "d_res2";
    protected static final String DIMENSION_KEY_RES3            = "d_res3";
    protected static final String DIMENSION_KEY_RES4            = "d_res4";

    /**
     * <pre>
     * Measure
     * cost,rate,total_size,transfer_size,m_res1,m_res2,m_res3,m_res4
     * </pre>
     */
    protected static final String MEASURE_KEY_RATE              = "rate";
    protected static final String MEASURE_KEY_TOTAL_SIZE        = "total_size";
    protected static final String MEASURE_KEY_TRANSFER_SIZE     = "transfer_size";
    public static final String MEASURE_KEY_TOTAL_COST           = "cost";

    public static final String MEASURE_KEY_RES1                 = "m_res1";
    public static final String MEASURE_KEY_RES2                 = "m_res2";
    public static final String MEASURE_KEY_RES3                 = "m_res3";
    public static final String MEASURE_KEY_RES4                 = "m_res4";

    /**
     * Every record from this class uses this single module and monitor point pair, for both
     * register and commit.
     */
    private static final String MODULE                          = "DDLOG";
    private static final String MONITOR_POINT                   = "ALLIN";

    /**
     * Looked up once when the class loads and shared by every instance and by UnityFlowImpl.
     * UnityFlowImpl checks it for null before use, while commit here calls it directly.
     */
    protected static Statistics sStatistics                     = (Statistics) Doraemon.getArtifact("STATISTICS");

    public static boolean sOpenDebug = false;
    /**
     * True only when the static flag is set and Doraemon reports running mode 1; if either
     * condition is missing it returns false.
     */
    public static boolean isOpenDebug() {
        if(sOpenDebug  && Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
            return true;
        }
        return false;
    }


    /**
     * The flag is per instance, so each new instance registers again on its first commit.
     */
    protected boolean mIsRegistered = false;
    protected Context mContext;

    public UnifyStatisticsImpl(Context context) {
        mContext = context;
    }

    @Override
    public void commit(UnifyStatisticsModel uni) {
        // In debug mode enableStat is never consulted, so records are committed even when
        // statistics are switched off.
        if (!isOpenDebug()) {
            // 忽略统计
            if (!StatisticsImpl.enableStat(mContext)) {
                return;
            }
        }

        if (uni == null) {
            return;
        }

        // Registration happens lazily on the first non-null commit. A null model returns before
        // this point, so it never triggers registration.
        if (!mIsRegistered) {
            register();
        }

        // dimension value
        DimensionValueSet dim = DimensionValueSet.create();
        dim.setValue(DIMENSION_KEY_VERSION, uni.version);
        dim.setValue(DIMENSION_KEY_BIZ_TYPE, uni.bizType);
        dim.setValue(DIMENSION_KEY_SUB_TYPE, uni.subType);
        dim.setValue(DIMENSION_KEY_MIME, uni.mime);
        dim.setValue(DIMENSION_KEY_VIP_FLAG, uni.vipFlag);
        dim.setValue(DIMENSION_KEY_CHANNEL_TYPE, uni.channelType);
        dim.setValue(DIMENSION_KEY_RESULT, uni.result);
        dim.setValue(DIMENSION_KEY_STATUS_CODE, uni.statusCode);
        dim.setValue(DIMENSION_KEY_ERROR_CODE, uni.errorCode);

        // measure value
        MeasureValueSet mv = MeasureValueSet.create();
        mv.setValue(MEASURE_KEY_RATE, MeasureValue.create(uni.rate));
        mv.setValue(MEASURE_KEY_TOTAL_SIZE, MeasureValue.create(uni.totalSize));
        mv.setValue(MEASURE_KEY_TRANSFER_SIZE, MeasureValue.create(uni.transferSize));
        mv.setValue(MEASURE_KEY_TOTAL_COST, MeasureValue.create(uni.cost));

        // Builds one line of key=value pairs, each followed by a comma, so the output ends with a
        // trailing comma. For example: DDLOG:ALLIN:Data=version=3,result=Y,cost=120.0, with
        // entries in the maps' own iteration order.
        if (isOpenDebug()) {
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

            Log.e("UnifyStatistics", MODULE + ":" + MONITOR_POINT + ":Data=" + ddString.toString());
        }

        sStatistics.commit(MODULE, MONITOR_POINT, dim, mv);
    }

    /**
     * Declares nine dimensions and the rate, size and cost measures for this module and point,
     * then marks this instance so commit does not call it again.
     */
    public void register() {
        DimensionSet dms = DimensionSet.create();
        dms.addDimension(DIMENSION_KEY_VERSION);
        dms.addDimension(DIMENSION_KEY_BIZ_TYPE);
        dms.addDimension(DIMENSION_KEY_SUB_TYPE);
        dms.addDimension(DIMENSION_KEY_MIME);
        dms.addDimension(DIMENSION_KEY_VIP_FLAG);
        dms.addDimension(DIMENSION_KEY_CHANNEL_TYPE);
        dms.addDimension(DIMENSION_KEY_RESULT);
        dms.addDimension(DIMENSION_KEY_STATUS_CODE);
        dms.addDimension(DIMENSION_KEY_ERROR_CODE);

        MeasureSet mes = MeasureSet.create();
        mes.addMeasure(MEASURE_KEY_RATE);
        mes.addMeasure(MEASURE_KEY_TOTAL_SIZE);
        mes.addMeasure(MEASURE_KEY_TRANSFER_SIZE);
        mes.addMeasure(MEASURE_KEY_TOTAL_COST);

        sStatistics.register(MODULE, MONITOR_POINT, dms, mes, true);
        mIsRegistered = true;
    }


}
