/*
 * A live audio memo session exposes its current state and transcript, lets callers listen for
 * changes to either, and can be stopped with a callback or cancelled.
 */
package com.obtaren.qwnote.quabezo.melvador

import com.obtaren.qwnote.iot.callback.Callback

interface MelvaDorSession {
    val state: MelvaDorState
    val transcript: String

    fun addStateListener(listener: MelvaDorStateListener)

    fun removeStateListener(listener: MelvaDorStateListener)

    fun addTranscriptListener(listener: MelvaDorTranscriptListener)

    fun removeTranscriptListener(listener: MelvaDorTranscriptListener)

    fun requestStop(callback: Callback<Unit>): Boolean

    fun cancel()
}
