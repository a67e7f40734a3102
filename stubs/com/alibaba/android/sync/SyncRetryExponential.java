/* Stand-in for the sync SDK's exponential retry policy. */
package com.alibaba.android.sync;

public class SyncRetryExponential {
}
