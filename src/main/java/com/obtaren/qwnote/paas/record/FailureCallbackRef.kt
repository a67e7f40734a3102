/*
 * Adapts the options callback to a two-string function, passing code and message to its onFailure
 * unchanged.
 */
package com.obtaren.qwnote.paas.record

internal class FailureCallbackRef(
    private val receiver: RealtimeVoiceBroadcastOptionsCallback
) : (String, String) -> Unit {
    override fun invoke(code: String, message: String) {
        receiver.onFailure(code, message)
    }
}
