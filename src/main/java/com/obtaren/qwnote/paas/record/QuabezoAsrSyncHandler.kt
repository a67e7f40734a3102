/*
 * Receives TranscribeResult batches through onReceived, drops null or empty batches and null
 * items, and hands each remaining item to every registered listener in turn on the calling thread.
 * Atomic counters track received batches, dispatched items and dropped batches. Every listener
 * change and every batch is traced with these counters, and the query methods expose them.
 */
package com.obtaren.qwnote.paas.record

import com.alibaba.wukong.sync.SyncAck
import com.alibaba.wukong.sync.SimpleSyncDataHandler
import com.obtaren.qwnote.base.api.QNTrace
import com.obtaren.qwnote.paas.record.idl.TranscribeResult
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicLong

private const val BIZ_CODE = "dtiot.quabezo"
private const val BIZ_ID = 770001

/**
 * BIZ_CODE, BIZ_ID and the item class are passed to the SimpleSyncDataHandler constructor when this object is first
 * initialized.
 */
object QuabezoAsrSyncHandler : SimpleSyncDataHandler<TranscribeResult>(
    BIZ_CODE,
    BIZ_ID,
    TranscribeResult::class.java,
) {
    /**
     * This is a CopyOnWriteArraySet, so listeners can be added or removed while onReceived
     * iterates. Adding the same lambda instance twice keeps one copy and is logged as added=false.
     */
    private val listeners = CopyOnWriteArraySet<(TranscribeResult) -> Unit>()
    private val receivedBatches = AtomicLong(0)
    private val dispatchedCount = AtomicLong(0)
    private val invalidEnvelopes = AtomicLong(0)

    /**
     * Calling it still forces this object, and so its SimpleSyncDataHandler constructor, to initialize on first use.
     */
    fun register() {
        // Intentionally a no-op.
    }

    fun addListener(listener: (TranscribeResult) -> Unit) {
        val added = listeners.add(listener)
        QNTrace.i(
            TAG_ROOT,
            TAG,
            "[quabezoTranscriptSync] addListener added=$added listenersNow=${listeners.size} " +
                "receivedBatches=${receivedBatches.get()} dispatched=${dispatchedCount.get()}",
        )
    }

    fun removeListener(listener: (TranscribeResult) -> Unit) {
        val removed = listeners.remove(listener)
        QNTrace.i(
            TAG_ROOT,
            TAG,
            "[quabezoTranscriptSync] removeListener removed=$removed listenersNow=${listeners.size}",
        )
    }

    override fun onReceived(data: List<TranscribeResult>?, ack: SyncAck?) {
        // This runs before any check, so even dropped batches reach the ack call.
        ack?.detach()
        // receivedBatches counts every call, and invalidEnvelopes counts only the batches dropped
        // below.
        val batches = receivedBatches.incrementAndGet()
        val rawDataSize = data?.size ?: 0
        if (data.isNullOrEmpty()) {
            val invalid = invalidEnvelopes.incrementAndGet()
            QNTrace.i(
                TAG_ROOT,
                TAG,
                "[quabezoTranscriptSync] onReceived data is null/empty rawSize=$rawDataSize listeners=${listeners.size} " +
                    "receivedBatches=$batches dispatched=${dispatchedCount.get()} invalidEnvelopes=$invalid dropReason=nullOrEmptyData",
            )
            return
        }

        // A batch of [a, null, b] keeps a and b, so the trace shows rawSize=3 and validSize=2.
        val validItems = data.filterNotNull()
        if (validItems.isEmpty()) {
            val invalid = invalidEnvelopes.incrementAndGet()
            QNTrace.i(
                TAG_ROOT,
                TAG,
                "[quabezoTranscriptSync] onReceived all items are null rawSize=$rawDataSize listeners=${listeners.size} " +
                    "receivedBatches=$batches dispatched=${dispatchedCount.get()} invalidEnvelopes=$invalid dropReason=allNullItems",
            )
            return
        }

        QNTrace.i(
            TAG_ROOT,
            TAG,
            "[quabezoTranscriptSync] onReceived rawSize=$rawDataSize validSize=${validItems.size} listeners=${listeners.size} " +
                "receivedBatches=$batches dispatchedBefore=${dispatchedCount.get()}",
        )
        for (item in validItems) {
            // Each item is counted once before its listeners run, even when there are no
            // listeners. With two listeners, that batch adds 2 here and makes 4 listener calls.
            dispatchedCount.incrementAndGet()
            listeners.forEach { it(item) }
        }
    }

    fun queryOnReceivedCount(): Long = receivedBatches.get()

    fun queryListenerCount(): Int = listeners.size

    fun queryDispatchedCount(): Long = dispatchedCount.get()

    fun queryInvalidEnvelopeCount(): Long = invalidEnvelopes.get()
    private const val TAG_ROOT = "RealtimeMinutes"
    private const val TAG = "QuabezoTranscriptSync"
}
