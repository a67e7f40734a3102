/*
 * Unless the batch is closed, asks the device service to prepare an idle partition. The answer
 * goes through an IdlePartitionCallback holding the batch and the caller's callback.
 */
package com.obtaren.qwnote.quabezo.file

import com.obtaren.qwnote.iot.callback.Callback

/**
 * 通知协议准备空闲分区，批次已关闭时不做任何事。
 */
internal class PreparePartitionAction(
    private val batch: QuabezoFileSyncBatch,
    private val callback: Callback<Unit>,
) : () -> Unit {
    override fun invoke() {
        if (batch.phase == QuabezoFileSyncBatch.Phase.CLOSED) {
            return
        }
        batch.deviceFileService.preparePartition(
            batch.IdlePartitionCallback(
                batch,
                callback,
            ),
        )
    }
}
