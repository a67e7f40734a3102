/*
 * Final minutes identifier and result URL of a finished offline minutes task.
 */
package com.obtaren.qwnote.paas.offline

data class OfflineMinutesResult(
    val minutesId: String,
    val resultUrl: String
)
