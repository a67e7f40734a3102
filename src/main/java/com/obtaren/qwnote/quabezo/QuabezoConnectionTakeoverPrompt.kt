/*
 * Pairs a connected phone with the trigger that raised a connection takeover prompt.
 */
package com.obtaren.qwnote.quabezo

data class QuabezoConnectionTakeoverPrompt(
    val connectedPhone: QuabezoConnectedPhone,
    val trigger: QuabezoConnectTrigger,
)
