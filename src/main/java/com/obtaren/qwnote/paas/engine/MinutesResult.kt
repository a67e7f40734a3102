/*
 * Holds a finished transcription: its sentences, optional summary and task strings.
 */
package com.obtaren.qwnote.paas.engine

data class MinutesResult(
    val sentences: List<Sentence>,
    val summary: String?,
    val tasks: List<String>
)
