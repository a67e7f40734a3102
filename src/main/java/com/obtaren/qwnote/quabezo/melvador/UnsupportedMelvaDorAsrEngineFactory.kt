/*
 * Supplies an ASR engine that always refuses to work: start reports failure with a fixed code,
 * stop confirms at once, and cancel does nothing. Every create call returns the same stateless
 * object.
 */
package com.obtaren.qwnote.quabezo.melvador

import com.obtaren.qwnote.quabezo.QuabezoErrors
import com.obtaren.qwnote.quabezo.QuabezoSession

class UnsupportedMelvaDorAsrEngineFactory : MelvaDorAsrEngineFactory {
    override fun create(quabezoSession: QuabezoSession): MelvaDorAsrEngine =
        UnsupportedAsrEngine

    private object UnsupportedAsrEngine : MelvaDorAsrEngine {
        override fun start(
            request: MelvaDorAsrRequest,
            listener: MelvaDorAsrEngineListener,
            callback: MelvaDorAsrEngineStartCallback
        ) {
            callback.onFailure(
                QuabezoErrors.ERROR_AUDIO_MEMO_ASR_UNSUPPORTED,
                "Audio memo ASR is not supported"
            )
        }

        override fun stop(callback: MelvaDorAsrEngineStopCallback) {
            callback.onStopped()
        }

        override fun cancel() = Unit
    }
}
