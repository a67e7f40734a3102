/*
 * Immutable value that pairs a minutes identifier with its result URL.
 */
package com.obtaren.qwnote.paas.record

data class RealtimeMinutesResult(
    val minutesId: String,
    val resultUrl: String,
)
