/*
 * Receives each changed transcript, and failures with a code and optional message.
 */
package com.obtaren.qwnote.quabezo.melvador

interface MelvaDorAsrEngineListener {
    fun onTranscriptChanged(transcript: String)

    fun onFailure(code: String, message: String?)
}
