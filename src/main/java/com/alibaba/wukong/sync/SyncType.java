/*
 * The kinds of sync push a handler or ack merger belongs to: the topic families of HulkPushReceiver
 * (sync, syncA, syncB, unit fail-over), device sync, parallel sync and fail-over.
 */
package com.alibaba.wukong.sync;

public enum SyncType {
    SYNC,
    SYNC_A,
    SYNC_B,
    SYNC_UNIT_FO,
    SYNC_DEVICE,
    SYNC_PARA,
    FAIL_OVER
}
