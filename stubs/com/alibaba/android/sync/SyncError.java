/* Stand-in for the sync SDK's error: a code and a reason. */
package com.alibaba.android.sync;

public class SyncError {
    public final int code;
    public final String reason;

    public SyncError(int code, String reason) {
        this.code = code;
        this.reason = reason;
    }
}
