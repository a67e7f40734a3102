/*
 * Unless the batch is closed, asks the device service to move from one partition to the next. It
 * passes the next partition's last synced FID and its pending FIDs, and routes the reply through a
 * CollectNextCallback built from the batch and the caller's callback.
 */
package com.obtaren.qwnote.quabezo.file

import com.obtaren.qwnote.iot.callback.Callback

/**
 * 通知协议推进到下一分区，批次已关闭时不做任何事。
 */
internal class AdvancePartitionAction(
    private val batch: QuabezoFileSyncBatch,
    private val partition: QuabezoFilePartition,
    private val nextPartition: QuabezoFilePartition,
    private val callback: Callback<Unit>,
) : () -> Unit {
    override fun invoke() {
        // A closed batch returns without ever invoking the callback.
        if (batch.phase == QuabezoFileSyncBatch.Phase.CLOSED) {
            return
        }
        batch.deviceFileService.advancePartition(
            partition,
            nextPartition,
            batch.fileService.lastSyncFid(
                batch.deviceId,
                nextPartition,
            ),
            batch.fileService.pendingSyncFids(
                batch.deviceId,
                nextPartition,
            ),
            batch.PartitionSelectedCallback(
                batch,
                callback,
            ),
        )
    }
}
