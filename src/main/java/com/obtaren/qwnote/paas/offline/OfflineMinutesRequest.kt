/*
 * Describes one audio file to turn into minutes; only audioPath is required, and every other field
 * defaults to zero, an empty string or default options.
 */
package com.obtaren.qwnote.paas.offline

data class OfflineMinutesRequest(
    val audioPath: String,
    val requestId: String = "",
    val deviceId: String = "",
    val fid: Long = 0,
    val durationMs: Long = 0,
    val expectedSizeBytes: Long = 0,
    val expectedChecksum: String = "",
    val options: OfflineMinutesOptions = OfflineMinutesOptions()
)
