/* Stand-in for the sync SDK's stream cache preference. */
package com.alibaba.android.sync;

public class SyncStreamCachePreference {
}
