/*
 * Speech recognition engine: start reports through its callback and streams transcripts to the
 * listener, and stop reports through a callback.
 */
package com.obtaren.qwnote.quabezo.melvador

interface MelvaDorAsrEngine {
    fun start(
        request: MelvaDorAsrRequest,
        listener: MelvaDorAsrEngineListener,
        callback: MelvaDorAsrEngineStartCallback,
    )

    fun stop(callback: MelvaDorAsrEngineStopCallback)

    fun cancel()
}
