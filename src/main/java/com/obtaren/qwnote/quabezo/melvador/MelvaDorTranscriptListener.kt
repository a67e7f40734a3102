/*
 * Receives the transcript text each time it changes.
 */
package com.obtaren.qwnote.quabezo.melvador

interface MelvaDorTranscriptListener {
    fun onTranscriptChanged(transcript: String)
}
