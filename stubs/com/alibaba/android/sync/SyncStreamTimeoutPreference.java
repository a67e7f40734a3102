/* Stand-in for the sync SDK's stream timeouts and what to do when they pass. */
package com.alibaba.android.sync;

public class SyncStreamTimeoutPreference {
    public long dataTimeout;
    public long rebaseTimeout;
    public SyncDispatchTimeoutOption dataDispatchOption;
    public SyncDispatchTimeoutOption rebaseDispatchOption;
}
