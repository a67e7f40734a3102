/*
 * Outcome of a minutes request: an id, a result URL and an async flag.
 */
package com.obtaren.qwnote.quabezo

data class QuabezoGenerateMinutesResult(
    val minutesId: String = "",
    val resultUrl: String = "",
    val async: Boolean = false
)
