/*
 * Usable as a (Boolean) -> Unit: true calls onConfirmed, false calls onCancelled.
 */
package com.obtaren.qwnote.quabezo.ota

internal interface QuabezoOtaConfirmationHandler : (Boolean) -> Unit {
    fun onConfirmed()

    fun onCancelled()

    override fun invoke(allow: Boolean) = if (allow) onConfirmed() else onCancelled()
}
