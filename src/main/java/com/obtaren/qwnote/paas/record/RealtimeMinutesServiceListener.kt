/*
 * Observes session changes; the running-session callback is optional.
 */
package com.obtaren.qwnote.paas.record

interface RealtimeMinutesServiceListener {
    fun onCurrentSessionChanged(session: RealtimeMinutesSession?)
    fun onRunningSessionChanged(session: RealtimeMinutesSession?) {
    }
}
