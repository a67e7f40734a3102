/*
 * Receives each event through onAsrEvent as a single String payload.
 */
package com.obtaren.qwnote.quabezo

interface QuabezoAsrListener {
    fun onAsrEvent(payload: String)
}
