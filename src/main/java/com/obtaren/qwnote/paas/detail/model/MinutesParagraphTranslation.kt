/*
 * Holds one translated transcript paragraph; paragraphId and endMs default from startMs, so
 * startMs 1500 alone gives id "1500" and endMs 1500, a zero-length span.
 */
package com.obtaren.qwnote.paas.detail.model

import com.obtaren.qwnote.paas.detail.rpc.model.MinutesParagraphModel
import java.util.TreeMap

data class MinutesParagraphTranslation(
    val startMs: Long,
    val content: String,
    val words: TreeMap<Long, MinutesWord>?,
    val marks: List<EditableMark>?,
    val paragraphId: String = startMs.toString(),
    val endMs: Long = startMs,
    val speakerName: String = "",
    internal val originModel: MinutesParagraphModel? = null
)
