/*
 * Attached by SyncStatusNotifier.registerSyncCallback to a SyncAckMerger. Whether the merger
 * commits or aborts, it runs notifyEndSync with the status captured at registration, so
 * end-of-sync handling happens either way.
 */
package app.sync.model;

import app.sync.base.SyncAckMerger;

public final class SyncEndCallback implements SyncAckMerger.SyncListener {
    public final SyncStatusNotifier owner;
    public final SyncPushStatus status;

    public SyncEndCallback(final SyncStatusNotifier owner, final SyncPushStatus status) {
        this.owner = owner;
        this.status = status;
    }

    @Override
    public final void onCommit() {
        SyncStatusNotifier.notifyEndSync(this.owner, this.status);
    }

    @Override
    public final void onAbort() {
        SyncStatusNotifier.notifyEndSync(this.owner, this.status);
    }
}
