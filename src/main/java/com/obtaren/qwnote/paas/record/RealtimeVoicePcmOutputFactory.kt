/*
 * Single-method factory that builds a PCM output, given an integer-code failure callback.
 */
package com.obtaren.qwnote.paas.record

fun interface RealtimeVoicePcmOutputFactory {
    fun create(onFailure: (error: Int) -> Unit): RealtimeVoicePcmOutput
}
