/*
 * Describes a recorded audio file for a memo, with no transcript; createdAtMs defaults to the time
 * of construction.
 */
package com.obtaren.qwnote.quabezo.melvador

data class OfflineMelvaDorCreateRequest(
    val audioPath: String,
    val durationMs: Long,
    val createdAtMs: Long = System.currentTimeMillis(),
    val contentType: String = ""
)
