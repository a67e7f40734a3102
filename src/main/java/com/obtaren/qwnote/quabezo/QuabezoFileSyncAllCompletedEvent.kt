/*
 * Event carrying every synced fid for one device, with the transfer mode and an optional source.
 */
package com.obtaren.qwnote.quabezo

data class QuabezoFileSyncAllCompletedEvent(
    val deviceId: String,
    val files: List<Long>,
    val transferMode: QuabezoFileTransferMode,
    val source: QuabezoFileSyncSource? = null
)
