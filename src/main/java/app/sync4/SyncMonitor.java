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
        this.knownTypes = new HashSet();
        this.knownTypes.add(1000);
        this.knownTypes.add(1016);
        this.knownTypes.add(2434);
        this.blackList.add(16002);
        this.blackList.add(16130);
    }

    public SyncMonitor(SyncReportTask syncReportTask) {
        this();
    }

    public final void reportUnknownType(SyncType syncType, int objectType) {
        JSONObject json = new JSONObject();
        try {
            String name = syncType != null ? syncType.name() : "";
            json.put("topic", name);
            json.put("objectType", objectType);
            // contains boxes objectType to Integer, which matches the Integer entries added in
            // the constructor.
            String eventName = this.blackList.contains(Integer.valueOf(objectType)) ? "unknown_type_black_list" : "unknown_type";
            WkStatReporter.commitCountEvent(eventName, json.toString(), 1.0d);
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
    public static void reportInternalError(SyncType syncType, String mid, String reason) {
        try {
            JSONObject json = new JSONObject();
            String name = syncType != null ? syncType.name() : "";
            json.put("topic", name);
            json.put("mid", mid);
            json.put("reason", reason);
            WkStatReporter.commitCountEvent("internal_error", json.toString(), 1.0d);
            String arg = buildReportJson(name, null, 0L, 0L, AppStatusMonitor.getInstance().isBackground());
            String errorCode = String.valueOf(-2);
            Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
            if (statistics != null) {
                statistics.commitRateFail("WK", "sync", arg, errorCode, reason);
            }
        } catch (Exception e) {
            TraceHelper.traceError("[TAG] Sync Monitor", "error:" + e.getMessage(), "base");
        }
    }

    /**
     * Serializes the topic, timings and push details into the argument string for commitRateFail,
     * and returns an empty string if any put fails.
     */
    public static String buildReportJson(String topic, SyncPushModel pushModel, long syncTime, long costTime, boolean dispatchBackground) {
        try {
            JSONObject json = new JSONObject();
            json.put("topic", topic);
            json.put("isTooLong2", SyncPushUtils.getExtraType(pushModel) == 2);
            json.put("syncTime", syncTime);
            json.put("costTime", costTime);
            ArrayList objectTypes = null;
            Integer lastObjectType = null;
            // A null push produces no list, so objectType stays unset and is left out of the JSON.
            if (pushModel == null) {
                objectTypes = null;
            } else {
                objectTypes = new ArrayList();
                SyncPushPackageModel pushPackage = pushModel.syncPushPackage;
                if (pushPackage != null) {
                    List<SyncDataModel> list = pushPackage.data;
                    if (list != null) {
                        for (SyncDataModel dataModel : list) {
                            if (dataModel != null && dataModel.objectType != null) {
                                objectTypes.add(dataModel.objectType);
                            }
                        }
                    }
                }
            }
            // last non-null object type of the pushed data
            if (objectTypes != null && !objectTypes.isEmpty()) {
                for (int size = objectTypes.size() - 1; size >= 0; size--) {
                    Integer type = (Integer) objectTypes.get(size);
                    if (type != null) {
                        lastObjectType = type;
                        break;
                    }
                }
            }
            json.put("objectType", lastObjectType);
            // dispatchBackground is the state the caller passed in, while isTimeoutBackground is
            // read now; the two differ only if the app changed state in between.
            json.put("isDispatchBackground", dispatchBackground);
            json.put("isTimeoutBackground", AppStatusMonitor.getInstance().isBackground());
            return json.toString();
        } catch (Exception e) {
            TraceHelper.traceError("[TAG] Sync Monitor", "error:" + e.getMessage(), "base");
            return "";
        }
    }
}
