/*
 * Which device was last selected, and the selection time in milliseconds.
 */
package com.obtaren.qwnote.quabezo

data class LastSelectedDevice(
    val deviceId: String,
    val selectedAtMillis: Long,
)
