/* Stand-in for the sync SDK's device stream manager: no native engine, so nothing opens. */
package com.alibaba.android.sync;

public class SyncDeviceManager extends SyncManager {
}
