/*
 * Receives batches of device event pushes on a sync channel and fans them out to registered
 * listeners. Mission events go to mission listeners one by one, while audio memo list events
 * trigger only one notification per batch. Listeners are held in copy-on-write sets, so adding or
 * removing during dispatch does not disturb iteration, and the same listener instance is stored
 * once.
 */
package com.obtaren.qwnote.quabezo.sync

import com.alibaba.wukong.sync.SyncAck
import com.alibaba.wukong.sync.SyncDataHandler
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.DeviceEventPushModel

import java.util.concurrent.CopyOnWriteArraySet

object A1AgentSync:SyncDataHandler<DeviceEventPushModel>("dtiot.quabezo", 770002, DeviceEventPushModel::class.java) {

    private val melvaDorListListeners = CopyOnWriteArraySet<()->Unit>()
    private val agentMissionListeners = CopyOnWriteArraySet<(AgentMissionEvent)->Unit>()

    fun addMelvaDorListListener(listener:()->Unit) {
        melvaDorListListeners.add(listener)
    }

    fun removeMelvaDorListListener(listener:()->Unit) {
        melvaDorListListeners.remove(listener)
    }

    fun addAgentMissionListener(listener:(AgentMissionEvent)->Unit) {
        agentMissionListeners.add(listener)
    }

    fun removeAgentMissionListener(listener:(AgentMissionEvent)->Unit) {
        agentMissionListeners.remove(listener)
    }

    /**
     * Null batches and null entries are tolerated. Listeners run on the calling thread, and if one
     * throws, the rest are skipped but the finally block still runs.
     */
    override fun onReceived(data: List<DeviceEventPushModel>?, ack: SyncAck?) {
        try {
            var isMelvaDorListEvent = false
            (data?: listOf()).filterNotNull().forEach { event ->
                when(event.eventType){
                    "AUDIO_MEMO_LIST_EVENT" -> {
                        // An audio memo list event with no payload does not trigger a
                        // notification.
                        if (event.melvaDorListEventDTO != null) {
                            isMelvaDorListEvent = true
                        }
                    }
                    "AGENT_MISSION_EVENT" -> {
                        event.agentMissionEventDTO?.let {
                            val missionEvent = AgentMissionEvent(it, event.eventTime, event.eventId)
                            agentMissionListeners.forEach{listener ->
                                listener.invoke(missionEvent)
                            }
                        }
                    }
                    else -> {}
                }
            }
            // Audio memo list listeners are notified once per batch
            if (isMelvaDorListEvent) {
                melvaDorListListeners.forEach{listener ->
                    listener.invoke()
                }
            }
        } finally {
            // Acknowledging in finally means the batch is acked even when a listener throws.
            ack?.detach()
        }
    }
}
