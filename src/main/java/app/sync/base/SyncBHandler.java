/*
 * Receives pushes on the "syncb" topic, casts each body to SyncPushModel and logs its extra type.
 * It then passes the model and its responder to SyncService2 as a SYNC_B sync, and that service
 * replies to the push.
 */
package app.sync.base;

import com.alibaba.wukong.idl.sync.models.SyncPushModel;
import com.alibaba.wukong.sync.SyncType;

import app.report.TraceHelper;
import app.sync.model.SyncService2;
import app.topic.ReceiverMessageHandler;

/**
 * Desc 下行推送的接收及处理
 */
public final class SyncBHandler extends ReceiverMessageHandler {

    public SyncBHandler() {
        super("syncb", SyncPushModel.class);
    }

    @Override
    public final void handle(Object body, Responder callback) {
        SyncPushModel model = (SyncPushModel) body;
        // When syncExtraType is null an empty string is logged, so a push without an extra type is
        // still handled.
        TraceHelper.logSyncV2("SyncService", "Receive SyncBPushModel type=" + (model.syncExtraType != null ? model.syncExtraType.type : ""), "base");
        //call sync service to handle model
        SyncService2.getInstance().startSync(SyncType.SYNC_B, model, callback);
    }
}
