/*
 * Receives pushes on the "sync" topic and passes each SyncPushModel and its responder to
 * SyncService2 as a SYNC sync. Before that it logs whether the push's extra type equals 2, which
 * the log labels TL2, together with the responder topic and the current uid.
 */
package app.sync.base;

import com.alibaba.wukong.idl.sync.models.SyncPushModel;
import com.alibaba.wukong.sync.SyncType;

import app.report.TraceHelper;
import app.sync.AuthService;
import app.sync.model.SyncService2;
import app.sync4.SyncPushUtils;
import app.topic.ReceiverMessageHandler;

public final class SyncHandler extends ReceiverMessageHandler {

    public SyncHandler() {
        super("sync", SyncPushModel.class);
    }


    @Override
    public final void handle(Object body, Responder callback) {
        SyncPushModel model = (SyncPushModel) body;
        TraceHelper.logSyncV2("SyncHandler", "onReceived sync V1 data, TL2:", (SyncPushUtils.getExtraType(model) == 2), ", mid:", callback.getTopic(), ", uid:", AuthService.getInstance().getUid());
        //call sync service to handle model
        SyncService2.getInstance().startSync(SyncType.SYNC, model, callback);
    }
}
