/*
 * Holds one process-wide service. @Volatile makes an install visible to other threads, and
 * installing null clears it.
 */
package com.obtaren.qwnote.paas.speakerlabel

object MinutesSpeakerLabelServices {
    @Volatile
    private var service: MinutesSpeakerLabelService? = null

    fun install(value: MinutesSpeakerLabelService?) {
        service = value
    }

    fun current(): MinutesSpeakerLabelService? = service
}
