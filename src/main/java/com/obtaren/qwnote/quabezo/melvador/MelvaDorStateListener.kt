/*
 * Receives state changes of a single audio memo session.
 */
package com.obtaren.qwnote.quabezo.melvador

fun interface MelvaDorStateListener {
    fun onStateChanged(state: MelvaDorState)
}
