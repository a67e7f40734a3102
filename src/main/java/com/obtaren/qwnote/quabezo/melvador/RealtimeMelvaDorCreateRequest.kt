/*
 * Like the offline request but with transcript content; contentType defaults to audio/ogg and
 * createdAtMs to the time of construction.
 */
package com.obtaren.qwnote.quabezo.melvador

data class RealtimeMelvaDorCreateRequest(
    val content: String,
    val audioPath: String,
    val durationMs: Long,
    val createdAtMs: Long = System.currentTimeMillis(),
    val contentType: String = "audio/ogg"
)
