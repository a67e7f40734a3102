/*
 * Receives each RealtimeTranscript a session delivers, with the session it came from.
 */
package com.obtaren.qwnote.paas.record

interface RealtimeMinutesTranscriptListener {
    fun onTranscript(session: RealtimeMinutesSession, transcript: RealtimeTranscript)
}
