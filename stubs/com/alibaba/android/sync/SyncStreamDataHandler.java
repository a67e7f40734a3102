/* Stand-in for the sync SDK's stream data callback. */
package com.alibaba.android.sync;

public interface SyncStreamDataHandler {
    void handleData(long version, SyncStreamData body);
}
