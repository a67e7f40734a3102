/*
 * Receives transcription output: single sentences, the complete MinutesResult, or an error code
 * with message.
 */
package com.obtaren.qwnote.paas.engine

interface TranscribeListener {
    fun onSentence(sentence: Sentence)
    fun onFinish(result: MinutesResult)
    fun onError(code: Int, msg: String)
}
