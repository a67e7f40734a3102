/*
 * Receives a sync push model on push and on push acknowledgement.
 */
package app.sync.core;

import com.alibaba.wukong.idl.sync.models.SyncPushModel;

public interface SyncPushCallback {

    void onPush(SyncPushModel syncPushModel);

    void onPushAck(SyncPushModel syncPushModel);
}
