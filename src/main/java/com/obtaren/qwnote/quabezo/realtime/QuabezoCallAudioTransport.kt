/*
 * open returns a stream handle that send and close take back as their stream argument.
 */
package com.obtaren.qwnote.quabezo.realtime

/**
 * 通话音频传输：打开音频流、发送 PCM 数据、关闭音频流并切换输入源。
 */
interface QuabezoCallAudioTransport {
    fun open(): Long
    fun send(stream: Long, pcm: ByteArray): Int
    fun close(stream: Long)
    fun selectRemoteInput()
    fun restoreInput()
}
