/*
 * Outcome of one query, with processing flagging a server task that is unfinished.
 */
package com.obtaren.qwnote.paas.offline

data class OfflineMinutesQueryResult(
    val processing: Boolean,
    val minutesId: String = "",
    val resultUrl: String = "",
    val errorCode: String = "",
    val errorMessage: String = ""
)
