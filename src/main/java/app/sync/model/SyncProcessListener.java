/*
 * Callbacks for each received and each finished sync push, from SyncStatusNotifier.
 */
package app.sync.model;

public interface SyncProcessListener {

    void onSyncReceive();

    void onSyncProcessed();
}
