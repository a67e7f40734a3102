/*
 * Server reply to minutes creation, whose task id feeds later queryMinutes calls.
 */
package com.obtaren.qwnote.paas.offline

data class OfflineMinutesReceipt(
    val serverTaskId: String,
    val async: Boolean,
    val minutesId: String = "",
    val resultUrl: String = ""
)
