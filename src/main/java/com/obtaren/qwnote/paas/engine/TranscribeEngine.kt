/*
 * Contract for turning an audio file into sentences and for translating text asynchronously.
 */
package com.obtaren.qwnote.paas.engine

interface TranscribeEngine {
    fun transcribe(audioPath: String, listener: TranscribeListener)
    fun translate(text: String, targetLang: String, callback: (String?) -> Unit)
}
