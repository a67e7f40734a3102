/*
 * Receives the transcript text each time it changes.
 */
package com.obtaren.qwnote.quabezo.melvador

internal interface MelvaDorTranscriptListener {
    fun onTranscriptChanged(transcript: String)
}
