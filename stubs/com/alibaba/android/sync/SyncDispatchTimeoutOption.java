/* Stand-in for the sync SDK's dispatch timeout options. */
package com.alibaba.android.sync;

public enum SyncDispatchTimeoutOption {
    RETRY
}
