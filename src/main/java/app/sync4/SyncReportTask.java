/*
 * Builds one JSON status record for a received sync push and, when run, counts it as a "status"
 * event. The record covers the topic, the last pushed object type, whether any pushed type is in
 * the monitor's knownTypes set, the app's background state, whether several types arrived, and
 * whether the push followed a reconnect. A failure while building is traced, and the event is
 * still committed with an empty string.
 */
package app.sync4;

import com.alibaba.wukong.idl.sync.models.SyncDataModel;
import com.alibaba.wukong.idl.sync.models.SyncExtensionModel;
import com.alibaba.wukong.idl.sync.models.SyncPushModel;
import com.alibaba.wukong.idl.sync.models.SyncPushPackageModel;

import util.IdParser;

import java.util.ArrayList;
import java.util.HashSet;

import app.report.TraceHelper;
import app.report.WkStatReporter;

import app.sync.AppStatusMonitor;

import org.json.JSONObject;

public final class SyncReportTask implements Runnable {
    public final SyncMonitor monitor;
    public final SyncPushModel pushModel;
    public final String topic;

    public SyncReportTask(SyncMonitor monitor, String topic, SyncPushModel pushModel) {
        this.monitor = monitor;
        this.topic = topic;
        this.pushModel = pushModel;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Stays empty if building the JSON throws, so the count event at the end is still sent,
        // with an empty payload.
        String record = "";
        try {
            JSONObject json = new JSONObject();
            json.put("topic", topic);
            json.put("isTooLong2", SyncPushUtils.getExtraType(pushModel) == 2);
            boolean reconnect = false;
            Integer lastObjectType = null;
            ArrayList objectTypes = null;
            // Null here, rather than an empty list, marks a missing push and makes realTime report
            // the literal "null".
            ArrayList pushedTypes = pushModel == null ? null : new ArrayList();
            if (pushModel != null) {
                SyncPushPackageModel pushPackage = pushModel.syncPushPackage;
                if (pushPackage != null && pushPackage.data != null) {
                    for (SyncDataModel dataModel : pushPackage.data) {
                        if (!(dataModel == null || dataModel.objectType == null)) {
                            pushedTypes.add(dataModel.objectType);
                        }
                    }
                }
            }
            if (pushModel != null) {
                objectTypes = new ArrayList();
                SyncPushPackageModel pushPackage = pushModel.syncPushPackage;
                if (pushPackage != null && pushPackage.data != null) {
                    for (SyncDataModel dataModel : pushPackage.data) {
                        if (dataModel != null && dataModel.objectType != null) {
                            objectTypes.add(dataModel.objectType);
                        }
                    }
                }
            }
            // last non-null object type of the pushed data
            if (objectTypes != null && !objectTypes.isEmpty()) {
                // Every entry was null-filtered when it was added, so the scan stops at the last
                // element; e.g. types [1000, 7] give 7.
                for (int size = objectTypes.size() - 1; size >= 0; size--) {
                    Integer type = (Integer) objectTypes.get(size);
                    if (type != null) {
                        lastObjectType = type;
                        break;
                    }
                }
            }
            // With no type found the value is null, and org.json's put then leaves objectType out
            // of the record.
            json.put("objectType", lastObjectType);
            String realTime = "null";
            if (pushedTypes != null && pushedTypes.size() > 0) {
                // Intersects a copy with the monitor's shared knownTypes and leaves the list
                // itself untouched; e.g. [1016, 7] keeps {1016} and gives "real_time", while [7]
                // gives "not_real_time".
                HashSet knownPushed = new HashSet(pushedTypes);
                knownPushed.retainAll(monitor.knownTypes);
                realTime = knownPushed.isEmpty() ? "not_real_time" : "real_time";
            }
            json.put("realTime", realTime);
            json.put("isBackground", AppStatusMonitor.getInstance().isBackground());
            // Counts non-null type entries with duplicates included, so two data items of the same
            // type still give true.
            json.put("isMultiple", pushedTypes != null && pushedTypes.size() > 1);
            if (pushModel != null) {
                SyncExtensionModel extension = pushModel.syncExtension;
                // Only a reconnectType that IdParser.toInt turns into 1 marks a reconnect; a
                // missing extension leaves false.
                if (extension != null && IdParser.toInt(extension.reconnectType) == 1) {
                    reconnect = true;
                }
            }
            json.put("isReconnect", reconnect);
            record = json.toString();
        } catch (Exception e) {
            // Errors are traced rather than rethrown, so run() never throws.
            TraceHelper.traceError("[TAG] Sync Monitor", "error:" + e.getMessage(), "base");
        }
        WkStatReporter.commitCountEvent("status", record, 1.0d);
    }
}
