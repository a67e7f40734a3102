/*
 * Callback that receives stream byte chunks with their parsed format.
 */
package com.obtaren.qwnote.quabezo.record

/**
 * 录音流数据回调。
 */
fun interface RecordStreamListener {
    fun onStreamData(pcm: ByteArray, len: Int, format: RecordStreamFormat)
}
