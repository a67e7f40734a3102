/*
 * Receives the session and whether voice broadcast is now enabled.
 */
package com.obtaren.qwnote.paas.record

interface RealtimeMinutesVoiceBroadcastListener {
    fun onVoiceBroadcastChanged(session: RealtimeMinutesSession, enabled: Boolean)
}
