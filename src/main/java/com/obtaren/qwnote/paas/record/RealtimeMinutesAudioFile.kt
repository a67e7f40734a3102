/*
 * Holds a session's finished recording. Construction throws IllegalArgumentException unless fid
 * and size are positive, the path is non-blank and the duration is non-negative.
 */
package com.obtaren.qwnote.paas.record

data class RealtimeMinutesAudioFile(
    val fid: Long,
    val path: String,
    val durationMs: Long,
    val sizeBytes: Long
) {
    init {
        require(fid > 0) { "fid must be positive" }
        require(path.isNotBlank()) { "path is empty" }
        require(durationMs >= 0) { "durationMs must not be negative" }
        require(sizeBytes > 0) { "sizeBytes must be positive" }
    }
}
