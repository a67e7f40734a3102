/*
 * Notifies incognito mode changes per session; the transcript-retention callback does nothing by
 * default.
 */
package com.obtaren.qwnote.paas.record

interface RealtimeMinutesIncognitoListener {
    fun onIncognitoModeChanged(session: RealtimeMinutesSession, enabled: Boolean)

    fun onIncognitoTranscriptRetainedChanged(session: RealtimeMinutesSession, retained: Boolean) {}
}
