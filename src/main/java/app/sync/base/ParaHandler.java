/*
 * Receives pushes on the "para" topic, casts each body to SyncPushModel and logs its extra type,
 * or an empty string when it has none. It passes the model and its responder to ParaDispatcher
 * rather than SyncService2, and the reply is left to the dispatcher.
 */
package app.sync.base;

import com.alibaba.wukong.idl.sync.models.SyncPushModel;

import app.report.TraceHelper;
import app.sync.model.ParaDispatcher;
import app.topic.ReceiverMessageHandler;

public final class ParaHandler extends ReceiverMessageHandler {

    public ParaHandler() {
        super("para", SyncPushModel.class);
    }

    @Override
    public final void handle(Object body, Responder callback) {
        SyncPushModel model = (SyncPushModel) body;
        TraceHelper.logSyncV2("SyncService", "SyncParaHandler Receive type=" + (model.syncExtraType != null ? model.syncExtraType.type : ""), "base");
        ParaDispatcher.getInstance().dispatch(model, callback);
    }
}
