/*
 * Receives pushes on the "unitFo" topic, casts each body to SyncPushModel and logs its extra type.
 * It then passes the model and its responder to SyncService2 as a SYNC_UNIT_FO sync, and that
 * service replies to the push.
 */
package app.sync.base;

import com.alibaba.wukong.idl.sync.models.SyncPushModel;
import com.alibaba.wukong.sync.SyncType;

import app.report.TraceHelper;
import app.sync.model.SyncService2;
import app.topic.ReceiverMessageHandler;

public final class SyncUnitFoHandler extends ReceiverMessageHandler {

    public SyncUnitFoHandler() {
        super("unitFo", SyncPushModel.class);
    }

    @Override
    public final void handle(Object body, Responder callback) {
        SyncPushModel model = (SyncPushModel) body;
        // When syncExtraType is null an empty string is logged, so a push without an extra type is
        // still handled.
        TraceHelper.logSyncV2("SyncService", "Receive SyncUnitFoPushModel type=" + (model.syncExtraType != null ? model.syncExtraType.type : ""), "base");
        //call sync service to handle model
        SyncService2.getInstance().startSync(SyncType.SYNC_UNIT_FO, model, callback);
    }
}
