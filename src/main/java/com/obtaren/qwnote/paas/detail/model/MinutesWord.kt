/*
 * Holds one transcribed word with its time range, editable text and position, plus optional links
 * to its sentence and source models.
 */
package com.obtaren.qwnote.paas.detail.model

import com.obtaren.qwnote.paas.detail.rpc.model.MinutesSentenceModel
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesWordModel

class MinutesWord(
    val wordId: String,
    val startMs: Long,
    val endMs: Long,
    var content: String,
    var index: Int = 0,
    val sentenceModel: MinutesSentenceModel? = null,
    val subSentenceStartMs: Long? = null,
    val originModel: MinutesWordModel? = null
) {
    fun deepCopy(): MinutesWord {
        // The sentence and source models are passed by reference, so the copy shares them with the
        // original.
        return MinutesWord(wordId, startMs, endMs, content, index, sentenceModel, subSentenceStartMs, originModel)
    }
}
