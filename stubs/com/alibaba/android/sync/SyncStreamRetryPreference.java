/* Stand-in for the sync SDK's stream retry preference: the policies for data and rebase retries. */
package com.alibaba.android.sync;

public class SyncStreamRetryPreference {
    public final SyncRetryExponential dataRetry;
    public final SyncRetryExponential rebaseRetry;

    public SyncStreamRetryPreference(SyncRetryExponential dataRetry, SyncRetryExponential rebaseRetry) {
        this.dataRetry = dataRetry;
        this.rebaseRetry = rebaseRetry;
    }
}
