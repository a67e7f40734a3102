/*
 * Receives pushes on the "syncDev" topic and passes each SyncPushModel and its responder to
 * SyncService2's device sync, as HulkPushReceiver does for a "syncDev" entry.
 */
package app.sync.legacy;

import com.alibaba.wukong.idl.sync.models.SyncPushModel;

import app.sync.model.SyncService2;
import app.topic.ReceiverMessageHandler;

public final class LegacyHandler extends ReceiverMessageHandler {
    public LegacyHandler() {
        super("syncDev", SyncPushModel.class);
    }

    @Override
    public final void handle(Object body, Responder callback) {
        SyncService2.getInstance().startDeviceSync((SyncPushModel) body, callback);
    }
}
