/*
 * Reports whether an engine start succeeded or failed with a code.
 */
package com.obtaren.qwnote.quabezo.melvador

interface MelvaDorAsrEngineStartCallback {
    fun onStarted()

    fun onFailure(code: String, message: String?)
}
