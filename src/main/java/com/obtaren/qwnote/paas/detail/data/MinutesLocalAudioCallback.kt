/*
 * Gets the result of a local audio lookup, with null when no audio matches.
 */
package com.obtaren.qwnote.paas.detail.data

import com.obtaren.qwnote.paas.detail.model.MinutesLocalAudio

interface MinutesLocalAudioCallback {
    fun onResult(audio: MinutesLocalAudio?)
}
