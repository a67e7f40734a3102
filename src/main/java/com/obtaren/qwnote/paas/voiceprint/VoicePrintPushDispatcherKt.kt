/*
 * Names the voiceprint embedding push events and decides whether an event wakes work this client
 * owns.
 */
package com.obtaren.qwnote.paas.voiceprint

const val VOICE_PRINT_EVENT_SPEAKER = "minutes_speaker_embedding_extracted"

const val VOICE_PRINT_EVENT_LABEL = "voice_print_label_embedding_extracted"

const val VOICE_PRINT_EVENT_SELF_VOICE_PRINT = "voice_print_enrollment_embedding_extracted"

const val VOICE_PRINT_EVENT_SELF_VOICE_PRINT_CLEARED = "voice_print_enrollment_cleared"

fun isOwnedEmbeddingWakeup(
    event: VoicePrintEmbeddingEvent,
    hasSelfVoicePrintOwnership: Boolean,
    trackedTaskUuids: Set<String>
): Boolean = when (event.eventName) {
    VOICE_PRINT_EVENT_LABEL -> true
    VOICE_PRINT_EVENT_SELF_VOICE_PRINT -> hasSelfVoicePrintOwnership
    // Speaker events count only with a non-blank, tracked task UUID; the cleared event and unknown
    // names yield false.
    VOICE_PRINT_EVENT_SPEAKER -> event.taskUuid?.isNotBlank() == true &&
        event.taskUuid in trackedTaskUuids
    else -> false
}
