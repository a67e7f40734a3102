/*
 * Holds one page of transcript paragraphs; by default nextCursor is null and hasNext is false, so
 * no later page follows.
 */
package com.obtaren.qwnote.paas.detail.model

data class MinutesTranscriptPage(
    val paragraphs: List<MinutesParagraph>,
    val nextCursor: Long? = null,
    val hasNext: Boolean = false,
)
