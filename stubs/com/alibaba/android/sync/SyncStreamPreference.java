/* Stand-in for the sync SDK's stream registration: id, name, timeouts, retries and cache. */
package com.alibaba.android.sync;

public class SyncStreamPreference {
    public String streamId;
    public String streamName;
    public SyncStreamTimeoutPreference timeoutPreference;
    public SyncStreamRetryPreference retryPreference;
    public SyncStreamCachePreference cachePrefernce;
}
