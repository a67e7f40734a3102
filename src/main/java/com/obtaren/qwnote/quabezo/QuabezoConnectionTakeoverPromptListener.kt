/*
 * Callback for takeover prompts; because it is a fun interface, a Kotlin lambda can implement it.
 */
package com.obtaren.qwnote.quabezo

fun interface QuabezoConnectionTakeoverPromptListener {
    fun onConnectionTakeoverPrompt(prompt: QuabezoConnectionTakeoverPrompt)
}
