/*
 * Immutable request holding account, device and file identifiers plus the file name.
 */
package com.obtaren.qwnote.quabezo.realtime

data class QuabezoRealtimeFileTitleRequest(
    val accountType: Int,
    val accountId: String,
    val deviceId: Long,
    val fid: Long,
    val fileName: String,
)
