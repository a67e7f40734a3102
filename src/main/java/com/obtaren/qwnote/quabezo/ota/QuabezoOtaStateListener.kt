/*
 * Callback contract for OTA state changes and cancellations.
 */
package com.obtaren.qwnote.quabezo.ota

interface QuabezoOtaStateListener {
    fun onOtaStateChanged(event: QuabezoOtaEvent)

    fun onOtaCancelled(code: String, message: String) = Unit
}
