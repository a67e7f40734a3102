/*
 * Holds one process-wide VoicePrintService, where volatile makes install visible to all threads
 * and current returns null until something is installed.
 */
package com.obtaren.qwnote.paas.voiceprint

object VoicePrintServices {
    @Volatile private var instance: VoicePrintService? = null

    fun current(): VoicePrintService? = instance

    fun install(value: VoicePrintService?) {
        instance = value
    }
}
