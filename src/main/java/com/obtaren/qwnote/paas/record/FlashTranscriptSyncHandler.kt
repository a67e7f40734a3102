/*
 * Fans TranscribeResult batches out to listeners the same way as QuabezoAsrSyncHandler, under its
 * own codes and without tracing. Null data, an empty list and an all-null list each count as one
 * invalid envelope and dispatch nothing.
 */
package com.obtaren.qwnote.paas.record

import com.alibaba.wukong.sync.SyncAck
import com.alibaba.wukong.sync.SimpleSyncDataHandler
import com.obtaren.qwnote.paas.record.idl.TranscribeResult
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicLong

private const val BIZ_CODE = "doc.transcribe"
private const val BIZ_ID = 86000

object FlashTranscriptSyncHandler : SimpleSyncDataHandler<TranscribeResult>(
    BIZ_CODE,
    BIZ_ID,
    TranscribeResult::class.java,
) {
    private val listeners = CopyOnWriteArraySet<(TranscribeResult) -> Unit>()
    private val receivedBatches = AtomicLong(0)
    private val dispatchedCount = AtomicLong(0)
    private val invalidEnvelopes = AtomicLong(0)

    fun addListener(listener: (TranscribeResult) -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: (TranscribeResult) -> Unit) {
        listeners.remove(listener)
    }

    override fun onReceived(data: List<TranscribeResult>?, ack: SyncAck?) {
        // This runs before validation, so dropped batches still reach the ack call.
        ack?.detach()
        receivedBatches.incrementAndGet()
        val validItems = (data ?: emptyList()).filterNotNull()
        if (validItems.isEmpty()) {
            invalidEnvelopes.incrementAndGet()
            return
        }
        for (item in validItems) {
            listeners.forEach { it(item) }
            // The item is counted only after its listeners return. If one listener throws, that
            // item and the rest of the batch are neither counted nor delivered.
            dispatchedCount.incrementAndGet()
        }
    }

    fun queryOnReceivedCount(): Long = receivedBatches.get()

    fun queryListenerCount(): Int = listeners.size

    fun queryDispatchedCount(): Long = dispatchedCount.get()

    fun queryInvalidEnvelopeCount(): Long = invalidEnvelopes.get()
}
