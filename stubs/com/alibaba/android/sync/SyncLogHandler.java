/* Stand-in for the sync SDK's log sink. */
package com.alibaba.android.sync;

public interface SyncLogHandler {
}
