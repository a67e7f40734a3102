/*
 * Receives batches of minutes notification events from the sync channel and hands each one to
 * listeners and status dispatchers. onReceived drops null entries and lets routeClientEvents
 * divert voiceprint embedding events. Every other event goes through speaker list deduplication
 * for the current batch. Events that pass reach the registered listeners first and then each
 * dispatch function in a fixed order.
 */
package com.obtaren.qwnote.paas.detail.sync

import com.alibaba.wukong.sync.SyncAck
import com.alibaba.wukong.sync.SimpleSyncDataHandler
import com.obtaren.qwnote.paas.detail.idl.MinutesNotifyClientEvent
import com.obtaren.qwnote.paas.voiceprint.VoicePrintPushDispatcher
import java.util.HashSet
import java.util.concurrent.CopyOnWriteArraySet

internal object MinutesNotifySyncHandler : SimpleSyncDataHandler<MinutesNotifyClientEvent>(
    "doc.transcribe",
    86003,
    MinutesNotifyClientEvent::class.java
) {

    fun register() {
    }

    /**
     * A copy-on-write set lets listeners be added or removed while an event is being delivered,
     * and adding the same lambda instance twice keeps one entry.
     */
    private val detailEventListeners = CopyOnWriteArraySet<(MinutesNotifyClientEvent) -> Unit>()

    fun addDetailEventListener(listener: (MinutesNotifyClientEvent) -> Unit) {
        detailEventListeners.add(listener)
    }

    fun removeDetailEventListener(listener: (MinutesNotifyClientEvent) -> Unit) {
        detailEventListeners.remove(listener)
    }

    override fun onReceived(data: MutableList<MinutesNotifyClientEvent>?, ack: SyncAck?) {
        ack?.detach()
        // Repeated speaker_list_updated events within this batch are handled only once.
        val handledSpeakerListUpdateKeys = HashSet<Pair<Long, String>>()
        routeClientEvents(
            events = data.orEmpty().filterNotNull(),
            receiveEmbedding = VoicePrintPushDispatcher::receive,
            onRegularEvent = { event ->
                if (shouldProcessClientEvent(event, handledSpeakerListUpdateKeys)) {
                    // Listeners run before the dispatchers, and an exception from any listener
                    // stops the remaining calls for this event.
                    detailEventListeners.forEach { it(event) }
                    dispatchTranscribeStarted(event)
                    dispatchVoicePrintIdentifyCompleted(event)
                    dispatchSpeakerListUpdated(event)
                    dispatchSummaryGenerated(event)
                    dispatchHardwareFileInfoUpdated(event)
                    dispatchTitleChanged(event)
                }
            }
        )
    }
}
