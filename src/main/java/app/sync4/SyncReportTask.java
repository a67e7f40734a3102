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

    public SyncReportTask(SyncMonitor syncMonitor, String str, SyncPushModel syncPushModel) {
        this.monitor = syncMonitor;
        this.topic = str;
        this.pushModel = syncPushModel;
    }

    @Override // java.lang.Runnable
    public final void run() {
        SyncMonitor syncMonitor = this.monitor;
        String str = this.topic;
        SyncPushModel syncPushModel = this.pushModel;
        // Stays empty if building the JSON throws, so the count event at the end is still sent,
        // with an empty payload.
        String str2 = "";
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("topic", str);
            jSONObject.put("isTooLong2", SyncPushUtils.getExtraType(syncPushModel) == 2);
            boolean z = false;
            Integer valueOf = null;
            ArrayList arrayList = null;
            // Null here, rather than an empty list, marks a missing push and makes realTime report
            // the literal "null".
            ArrayList arrayList2 = syncPushModel == null ? null : new ArrayList();
            if (syncPushModel != null) {
                SyncPushPackageModel syncPushPackageModel = syncPushModel.syncPushPackage;
                if (syncPushPackageModel != null && syncPushPackageModel.data != null) {
                    for (SyncDataModel syncDataModel : syncPushPackageModel.data) {
                        if (!(syncDataModel == null || syncDataModel.objectType == null)) {
                            arrayList2.add(syncDataModel.objectType);
                        }
                    }
                }
            }
            if (syncPushModel != null) {
                arrayList = new ArrayList();
                SyncPushPackageModel syncPushPackageModel2 = syncPushModel.syncPushPackage;
                if (syncPushPackageModel2 != null && syncPushPackageModel2.data != null) {
                    for (SyncDataModel syncDataModel2 : syncPushPackageModel2.data) {
                        if (syncDataModel2 != null && syncDataModel2.objectType != null) {
                            arrayList.add(syncDataModel2.objectType);
                        }
                    }
                }
            }
            // last non-null object type of the pushed data
            if (arrayList != null && !arrayList.isEmpty()) {
                // Every entry was null-filtered when it was added, so the scan stops at the last
                // element; e.g. types [1000, 7] give 7.
                for (int size = arrayList.size() - 1; size >= 0; size--) {
                    Integer num = (Integer) arrayList.get(size);
                    if (num != null) {
                        valueOf = num;
                        break;
                    }
                }
            }
            // With no type found the value is null, and org.json's put then leaves objectType out
            // of the record.
            jSONObject.put("objectType", valueOf);
            String str3 = "null";
            if (arrayList2 != null && arrayList2.size() > 0) {
                // Intersects a copy with the monitor's shared knownTypes and leaves the list
                // itself untouched; e.g. [1016, 7] keeps {1016} and gives "real_time", while [7]
                // gives "not_real_time".
                HashSet hashSet = new HashSet(arrayList2);
                hashSet.retainAll(syncMonitor.knownTypes);
                str3 = hashSet.isEmpty() ? "not_real_time" : "real_time";
            }
            jSONObject.put("realTime", str3);
            jSONObject.put("isBackground", AppStatusMonitor.getInstance().isBackground());
            // Counts non-null type entries with duplicates included, so two data items of the same
            // type still give true.
            jSONObject.put("isMultiple", arrayList2 != null && arrayList2.size() > 1);
            if (syncPushModel != null) {
                SyncExtensionModel syncExtensionModel = syncPushModel.syncExtension;
                // Only a reconnectType that IdParser.toInt turns into 1 marks a reconnect; a
                // missing extension leaves false.
                if (syncExtensionModel != null && IdParser.toInt(syncExtensionModel.reconnectType) == 1) {
                    z = true;
                }
            }
            jSONObject.put("isReconnect", z);
            str2 = jSONObject.toString();
        } catch (Exception e) {
            // Errors are traced rather than rethrown, so run() never throws.
            TraceHelper.traceError("[TAG] Sync Monitor", "error:" + e.getMessage(), "base");
        }
        WkStatReporter.commitCountEvent("status", str2, 1.0d);
    }
}
