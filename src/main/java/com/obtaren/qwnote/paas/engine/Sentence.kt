/*
 * One transcribed utterance with its speaker and its start and end times in milliseconds.
 */
package com.obtaren.qwnote.paas.engine

data class Sentence(
    val speaker: String,
    val text: String,
    val startMs: Long,
    val endMs: Long
)
