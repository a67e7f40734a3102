/*
 * Callback that receives each new audio state snapshot.
 */
package com.obtaren.qwnote.quabezo.audio

fun interface QuabezoAudioStateListener {
    fun onAudioStateChanged(state: QuabezoAudioState)
}
