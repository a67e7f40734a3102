/*
 * Immutable record of an output path, duration, file size, blank ranges and a smart flag.
 */
package com.obtaren.qwnote.quabezo

data class QuabezoClipResult(
    val outputPath: String,
    val durationMs: Long,
    val fileSize: Long,
    val blankRangesMs: List<Long>,
    val smart: Boolean
)
