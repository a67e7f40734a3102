/*
 * Sink for raw PCM bytes; open and write return Boolean success flags.
 */
package com.obtaren.qwnote.paas.record

interface RealtimeVoicePcmOutput {
    fun open(): Boolean

    fun write(pcm: ByteArray): Boolean

    fun close()
}
