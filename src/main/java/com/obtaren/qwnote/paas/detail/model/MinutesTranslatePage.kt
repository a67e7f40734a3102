/*
 * Holds one page of paragraph translations and the position needed to request the next page.
 */
package com.obtaren.qwnote.paas.detail.model

data class MinutesTranslatePage(
    val translations: List<MinutesParagraphTranslation>,
    val nextCursor: Long? = null,
    val nextStartTimeMs: Long? = null,
    val hasNext: Boolean = false,
)
