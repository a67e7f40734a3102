/*
 * Declares the realtime audio-source contract: current state, declared and currently offered
 * sources, whether a manual switch is allowed, asynchronous refresh and select with callbacks, and
 * state listeners.
 */
package com.obtaren.qwnote.quabezo.realtime

import com.obtaren.qwnote.quabezo.AudioSourceInfo
import com.obtaren.qwnote.quabezo.audio.QuabezoAudioState
import com.obtaren.qwnote.quabezo.audio.QuabezoAudioStateListener
import com.obtaren.qwnote.iot.callback.Callback

internal interface QuabezoRealtimeAudioService {
    val state: QuabezoAudioState
    val supportedSources: Set<Int>
    val availableSources: Set<Int>
    val canSelect: Boolean
    fun refresh(callback: Callback<AudioSourceInfo>)
    fun select(source: Int, callback: Callback<Unit>)
    fun addListener(listener: QuabezoAudioStateListener)
    fun removeListener(listener: QuabezoAudioStateListener)
}
