/*
 * Recorder control: set a listener, start from a source, pause, resume, stop.
 */
package com.obtaren.qwnote.paas.record

/**
 * 录音接口
 */
interface Recorder {
    fun setListener(listener: RecordListener)
    fun start(source: RecordSource)
    fun pause()
    fun resume()
    fun stop()
}
