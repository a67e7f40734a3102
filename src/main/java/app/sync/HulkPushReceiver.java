/*
 * Handles messages on the "hulk" channel, each carrying a list of push entries, and routes every
 * usable entry to a sync routine chosen by the last segment of its topic. Each entry's data is
 * decoded into a SyncPushModel with a codec picked by its dt field. The decoded model then goes to
 * SyncService2 with a SyncType, to device sync, or to ParaDispatcher, together with the same
 * responder. Entries with unsupported topics or data that cannot be decoded report failure through
 * the responder when one is given.
 */
package app.sync;

import android.text.TextUtils;

import com.alibaba.wukong.hulk.idl.HulkPushModel;
import com.alibaba.wukong.hulk.idl.PushDataModel;
import com.alibaba.wukong.idl.sync.models.SyncPushModel;
import com.alibaba.wukong.sync.SyncType;

import codec.JsonCodec;
import app.report.TraceHelper;
import app.sync.model.ParaDispatcher;
import app.sync.model.SyncService2;
import app.topic.ReceiverMessageHandler;

public final class HulkPushReceiver extends ReceiverMessageHandler {
    public HulkPushReceiver() {
        super("hulk", HulkPushModel.class);
    }

    @Override
    public final void handle(Object message, ReceiverMessageHandler.Responder responder) {
        HulkPushModel hulkModel = (HulkPushModel)message;
        TraceHelper.traceInfo("SyncService", "Receive HulkPushModel list size " + (hulkModel.pushDataList == null ? "0" : hulkModel.pushDataList.size()), "base");
        // A null or empty list only produces the size log; entries that are null or have null data
        // are skipped without calling the responder.
        if (hulkModel.pushDataList != null && !hulkModel.pushDataList.isEmpty()) {
            for (PushDataModel pushDataModel : hulkModel.pushDataList) {
                if (pushDataModel != null && pushDataModel.data != null) {
                    String version = pushDataModel.dt;
                    // A missing or empty dt falls back to codec type "p".
                    if (TextUtils.isEmpty(version)) {
                        version = "p";
                    }

                    TraceHelper.traceInfo("SyncService", "Hulk topic " + pushDataModel.topic, "base");
                    String topic = pushDataModel.topic;
                    String topicEnd = null;
                    SyncPushModel pushData = null;
                    if (!TextUtils.isEmpty(topic)) {
                        // Only the text after the last slash selects the route. Example:
                        // "a/b/synca" gives "synca", while a topic with no slash leaves topicEnd
                        // null and is rejected.
                        int index = topic.lastIndexOf("/");
                        if (index >= 0) {
                            topicEnd = topic.substring(index + 1);
                        }
                    }

                    if (!TextUtils.isEmpty(topicEnd) && (topicEnd.equals("synca") || topicEnd.equals("syncb") || topicEnd.equals("sync") || topicEnd.equals("syncDev") || topicEnd.equals("para") || topicEnd.equals("unitFo"))) {
                        try {
                            // A decode failure is printed and leaves pushData null, which leads to
                            // the "Data cast exception" failure below.
                            pushData = JsonCodec.get(version).decode(pushDataModel.data, SyncPushModel.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (pushData != null) {
                            SyncService2 syncService;
                            // Four of the six topics pass a SyncType to startSync; "syncDev" and
                            // "para" use their own entry points.
                            switch(topicEnd) {
                                case "synca":
                                    syncService = SyncService2.getInstance();
                                    syncService.startSync(SyncType.SYNC_A, pushData, responder);
                                    break;
                                case "syncb":
                                    syncService = SyncService2.getInstance();
                                    syncService.startSync(SyncType.SYNC_B, pushData, responder);
                                    break;
                                case "sync":
                                    syncService = SyncService2.getInstance();
                                    syncService.startSync(SyncType.SYNC, pushData, responder);
                                    break;
                                case "syncDev":
                                    SyncService2.getInstance().startDeviceSync(pushData, responder);
                                    break;
                                case "para":
                                    ParaDispatcher.getInstance().dispatch(pushData, responder);
                                    break;
                                case "unitFo":
                                    syncService = SyncService2.getInstance();
                                    syncService.startSync(SyncType.SYNC_UNIT_FO, pushData, responder);
                            }
                        } else if (responder != null) {
                            responder.fail("Data cast exception");
                        }
                    } else {
                        // An unsupported topic is rejected for that entry only, and the loop goes
                        // on with the next entry.
                        TraceHelper.traceInfo("SyncService", "Invalid topic for hulk", "base");
                        if (responder != null) {
                            responder.fail(" Topic do not support");
                        }
                    }
                }
            }

        }
    }
}
