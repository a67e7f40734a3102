/* Stand-in for the sync SDK's stream payload: the bytes of one delivered item. */
package com.alibaba.android.sync;

public class SyncStreamData {
    public byte[] data;
}
