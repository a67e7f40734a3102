/*
 * Event for one file's completed sync, with the transfer mode and an optional source.
 */
package com.obtaren.qwnote.quabezo

data class QuabezoFileSyncCompletedEvent(
    val deviceId: String,
    val fid: Long,
    val transferMode: QuabezoFileTransferMode,
    val source: QuabezoFileSyncSource? = null
)
