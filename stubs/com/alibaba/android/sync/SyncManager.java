/* Stand-in for the sync SDK's stream manager (a native engine): no library here, so streams never open or run. */
package com.alibaba.android.sync;

public class SyncManager {
    public static void setLogHandler(SyncLogLevel level, SyncLogHandler handler) {
    }

    public void addStreamDataHandler(String streamId, SyncStreamDataHandler handler) {
    }

    public void addStreamEventListener(String tag, SyncStreamEventListener listener) {
    }

    public void registerStream(SyncStreamPreference preference) {
    }

    public byte[] getSyncContext() {
        return null;
    }

    public boolean open() {
        return false;
    }

    public boolean run() {
        return false;
    }

    public void close() {
    }
}
