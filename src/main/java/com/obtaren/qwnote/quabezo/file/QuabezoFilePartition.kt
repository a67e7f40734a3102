/*
 * Maps each device role to its sync-state key parts and to the fid the server last synced.
 */
package com.obtaren.qwnote.quabezo.file

import com.obtaren.qwnote.quabezo.BoundDevice

/** Device partition (default, left or right role) for sync state. */
enum class QuabezoFilePartition(
    internal val preferenceSuffix: String,
    internal val propertyId: String,
    internal val deviceRole: Int?
) {
    DEFAULT("", "last_sync_fid", null),
    LEFT(":left", "last_sync_fid", 0),
    RIGHT(":right", "last_sync_fid_right", 1);

    /**
     * Only RIGHT reads lastSyncFidRight; LEFT and DEFAULT both read lastSyncFid.
     */
    internal fun serverFid(device: BoundDevice): Long {
        return if (this == RIGHT) device.lastSyncFidRight else device.lastSyncFid
    }
}
