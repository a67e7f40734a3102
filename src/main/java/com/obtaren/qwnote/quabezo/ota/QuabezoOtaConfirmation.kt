/*
 * Asks whether an update may interrupt current work and reports allow or deny through a callback.
 */
package com.obtaren.qwnote.quabezo.ota

interface QuabezoOtaConfirmation {
    fun request(
        interruption: QuabezoOtaInterruption,
        onDecision: (allow: Boolean) -> Unit
    )

    fun dismiss()
}
