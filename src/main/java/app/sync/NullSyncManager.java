/*
 * Extends BaseSyncManager, and its query methods give constant answers. addStreamEventListener
 * and run always return true, getSyncContext returns null, and registerStream does nothing. As a result,
 * SyncManagerPool's AND-combined checks depend only on the other managers, and it never supplies
 * sync context.
 */
package app.sync;

import app.guard.ServiceGuard;
import com.alibaba.android.sync.SyncDeviceManager;
import com.alibaba.wukong.sync.SyncDataHandler;
import com.alibaba.wukong.syncv2.SyncException;

public final class NullSyncManager extends BaseSyncManager {

    public NullSyncManager() throws SyncException {
        ServiceGuard.check();
        throw null;
    }

    @Override
    public final void close() {
        ((SyncDeviceManager) null).close();
        throw null;
    }

    @Override
    public final void addStreamDataHandler(String streamId, StreamDataHandlerWrapper wrapper) {
        ((SyncDeviceManager) null).addStreamDataHandler(streamId, wrapper);
        throw null;
    }

    @Override
    public final boolean addStreamEventListener(AuthSyncListener authSyncListener) {
        // Returning true leaves the outcome of SyncManagerPool.dispatch to the other managers in
        // the list.
        return true;
    }

    @Override
    public final void registerStream(SyncDataHandler.TypeFilter typeFilter) {
    }

    @Override
    public final byte[] getSyncContext() {
        return null;
    }

    @Override
    public final boolean open() {
        ((SyncDeviceManager) null).open();
        throw null;
    }

    @Override
    public final boolean run() {
        return true;
    }
}
