/*
 * Callbacks for the start and end of offline sync, driven by SyncStatusNotifier.
 */
package app.sync.model;

public interface SyncStateListener {

    void onStartSync();

    void onEndSync();
}
