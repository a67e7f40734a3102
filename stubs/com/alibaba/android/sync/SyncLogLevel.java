/* Stand-in for the sync SDK's log levels. */
package com.alibaba.android.sync;

public enum SyncLogLevel {
    LOG_DEBUG
}
