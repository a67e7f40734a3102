/*
 * Told once when an engine has stopped.
 */
package com.obtaren.qwnote.quabezo.melvador

interface MelvaDorAsrEngineStopCallback {
    fun onStopped()
}
