/*
 * Reports sync anomalies to two statistics channels: a WkStatReporter count event with a small
 * JSON detail, and a rate-fail record on the Doraemon "STATISTICS" artifact whose argument comes
 * from buildReportJson. One process-wide instance comes from the nested holder. It owns the
 * knownTypes set that SyncReportTask reads to classify pushes, and the blackList that splits
 * unknown-type reports into two event names. Every report catches and traces its own exceptions,
 * so reporting never passes a failure back to its caller.
 */
package app.sync4;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.statistics.Statistics;
import com.alibaba.wukong.idl.sync.models.SyncDataModel;
import com.alibaba.wukong.idl.sync.models.SyncPushModel;
import com.alibaba.wukong.idl.sync.models.SyncPushPackageModel;
import com.alibaba.wukong.sync.SyncType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import app.report.TraceHelper;
import app.report.WkStatReporter;

import app.sync.AppStatusMonitor;

import app.executor.TaskExecutor;

import org.json.JSONObject;

public final class SyncMonitor {
    /**
     * Object types counted as real-time when SyncReportTask intersects pushed types with this set.
     * It is filled only in the constructor with boxed Integer values, so lookups must use Integer,
     * not Long.
     */
    public final HashSet knownTypes;
    /**
     * Unknown object types listed here are counted under a separate event name in
     * reportUnknownType.
     */
    public final ArrayList blackList = new ArrayList();
    public final TaskExecutor logger = new TaskExecutor("SyncMonitor", 4);

    public static final class SyncMonitorHolder {
        /**
         * Created on the first access to the holder class, since the JVM initializes a nested
         * class lazily and exactly once.
         */
        public static final SyncMonitor instance = new SyncMonitor();
    }

    public SyncMonitor() {
        HashSet hashSet = new HashSet();
        this.knownTypes = hashSet;
        hashSet.add(1000);
        hashSet.add(1016);
        hashSet.add(2434);
        this.blackList.add(16002);
        this.blackList.add(16130);
    }

    public SyncMonitor(SyncReportTask syncReportTask) {
        this();
    }

    public final void reportUnknownType(SyncType syncType, int i) {
        JSONObject jSONObject = new JSONObject();
        try {
            String name = syncType != null ? syncType.name() : "";
            jSONObject.put("topic", name);
            jSONObject.put("objectType", i);
            // contains boxes i to Integer, which matches the Integer entries added in the
            // constructor.
            String str2 = this.blackList.contains(Integer.valueOf(i)) ? "unknown_type_black_list" : "unknown_type";
            WkStatReporter.commitCountEvent(str2, jSONObject.toString(), 1.0d);
            // No push model and zero times are passed, so the rate record carries only the topic,
            // the background flags and isTooLong2 false.
            String arg = buildReportJson(name, null, 0L, 0L, AppStatusMonitor.getInstance().isBackground());
            // Error code -1 marks unknown types; reportInternalError uses -2.
            String errorCode = String.valueOf(-1);
            Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
            // When the lookup yields null, only the count event above is sent.
            if (statistics != null) {
                statistics.commitRateFail("WK", "sync", arg, errorCode, "unknown type");
            }
        } catch (Exception e) {
            TraceHelper.traceError("[TAG] Sync Monitor", "error:" + e.getMessage(), "base");
        }
    }

    /**
     * Static, unlike reportUnknownType, so it needs no instance; the reason string goes into the
     * count event and is also the rate-fail message.
     */
    public static void reportInternalError(SyncType syncType, String str, String str2) {
        try {
            JSONObject jSONObject = new JSONObject();
            String name = syncType != null ? syncType.name() : "";
            jSONObject.put("topic", name);
            jSONObject.put("mid", str);
            jSONObject.put("reason", str2);
            WkStatReporter.commitCountEvent("internal_error", jSONObject.toString(), 1.0d);
            String arg = buildReportJson(name, null, 0L, 0L, AppStatusMonitor.getInstance().isBackground());
            String errorCode = String.valueOf(-2);
            Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
            if (statistics != null) {
                statistics.commitRateFail("WK", "sync", arg, errorCode, str2);
            }
        } catch (Exception e) {
            TraceHelper.traceError("[TAG] Sync Monitor", "error:" + e.getMessage(), "base");
        }
    }

    /**
     * Serializes the topic, timings and push details into the argument string for commitRateFail,
     * and returns an empty string if any put fails.
     */
    public static String buildReportJson(String str, SyncPushModel syncPushModel, long j, long j2, boolean z) {
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("topic", str);
            jSONObject.put("isTooLong2", SyncPushUtils.getExtraType(syncPushModel) == 2);
            jSONObject.put("syncTime", j);
            jSONObject.put("costTime", j2);
            ArrayList arrayList = null;
            Integer num = null;
            // A null push produces no list, so objectType stays unset and is left out of the JSON.
            if (syncPushModel == null) {
                arrayList = null;
            } else {
                arrayList = new ArrayList();
                SyncPushPackageModel syncPushPackageModel = syncPushModel.syncPushPackage;
                if (syncPushPackageModel != null) {
                    List<SyncDataModel> list = syncPushPackageModel.data;
                    if (list != null) {
                        for (SyncDataModel syncDataModel : list) {
                            if (syncDataModel != null && syncDataModel.objectType != null) {
                                arrayList.add(syncDataModel.objectType);
                            }
                        }
                    }
                }
            }
            // last non-null object type of the pushed data
            if (arrayList != null && !arrayList.isEmpty()) {
                for (int size = arrayList.size() - 1; size >= 0; size--) {
                    Integer num2 = (Integer) arrayList.get(size);
                    if (num2 != null) {
                        num = num2;
                        break;
                    }
                }
            }
            jSONObject.put("objectType", num);
            // z is the background state the caller passed in, while isTimeoutBackground is read
            // now; the two differ only if the app changed state in between.
            jSONObject.put("isDispatchBackground", z);
            jSONObject.put("isTimeoutBackground", AppStatusMonitor.getInstance().isBackground());
            return jSONObject.toString();
        } catch (Exception e) {
            TraceHelper.traceError("[TAG] Sync Monitor", "error:" + e.getMessage(), "base");
            return "";
        }
    }
}
