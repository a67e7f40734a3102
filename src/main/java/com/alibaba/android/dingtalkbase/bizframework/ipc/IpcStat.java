/*
 * Reports IPC metrics to StatisticsProvider under the "ipc" module: failure counts, rates for the
 * sp operations, and sampled timings. registerMonitor registers the two measures that
 * commitIpcTime and DDServiceManager's connect handler commit, and commitSample decides which
 * timings are kept.
 */
package com.alibaba.android.dingtalkbase.bizframework.ipc;

import com.alibaba.mtl.appmonitor.model.MeasureSet;
import com.alibaba.mtl.appmonitor.model.MeasureValueSet;

import appinfo.StatisticsProvider;

import java.util.Random;

public class IpcStat {
    public final static String UT_EVENT_IPC_TIME = "ipc_time";
    public final static String MEAS_IPC_TIME = "measure_ipc_time";
    public final static String UT_EVENT_CONN_TIME = "connectTime";
    public final static String MEAS_CONN_TIME = "measure_connect_time";
    private final static Random sSampleRateGenerator = new Random();

    public static void commitRpcSuccess() {
    }

    public static void commitRpcFail(String method, Exception e) {
        StatisticsProvider.getStatistics().commitCountEvent(IPC.TRACE_MODULE, "ipc_failed_count", 1d);
    }

    public static void commitIpcSpFail(String uri) {
        StatisticsProvider.getStatistics().commitRateFail(IPC.TRACE_MODULE, "ipc_sp_success_rate", "ipc_sp_fail", uri);
    }

    public static void commitIpcSpSuccess() {
        StatisticsProvider.getStatistics().commitRateSuccess(IPC.TRACE_MODULE, "ipc_sp_success_rate");
    }

    public static void registerMonitor() {
        StatisticsProvider.getStatistics().register(IPC.TRACE_MODULE, UT_EVENT_IPC_TIME, MeasureSet.create().addMeasure(MEAS_IPC_TIME));
        StatisticsProvider.getStatistics().register(IPC.TRACE_MODULE, UT_EVENT_CONN_TIME, MeasureSet.create().addMeasure(MEAS_CONN_TIME));
    }

    /**
     * Committed only when sampled and above 100 ms; for example, a start of 1000 and a current
     * time of 1250 give 250 ms, which a sampled call reports.
     */
    public static void commitIpcTime(long startTime) {
        long time = System.currentTimeMillis() - startTime;
        if (commitSample()) {
            if (time > 100) { //ipc间隔超过100ms 记录
                MeasureValueSet set = MeasureValueSet.create();
                set.setValue(IpcStat.MEAS_IPC_TIME, time);
                StatisticsProvider.getStatistics().commit(IPC.TRACE_MODULE, IpcStat.UT_EVENT_IPC_TIME, null, set);
            }
        }
    }

    /**
     * nextInt(200) returns 0 to 199, so this is true for about one call in 200.
     */
    public static boolean commitSample() {
        return sSampleRateGenerator.nextInt(200) == 1;
    }
}
