/*
 * Reports state changes; the pause and translation callbacks have empty defaults, so implementers
 * override only what they need.
 */
package com.obtaren.qwnote.paas.record

interface RealtimeMinutesStateListener {
    fun onStateChanged(session: RealtimeMinutesSession, state: RealtimeMinutesState)

    fun onPauseChanged(session: RealtimeMinutesSession, paused: Boolean) {
    }

    fun onTranslationChanged(session: RealtimeMinutesSession) {
    }
}
