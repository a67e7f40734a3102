/*
 * For each speaker embedding, asks VoicePrintService to compare its vector and keeps the first
 * acceptable labelled reference. Speakers are handled in speaker-name order. Speakers with a blank
 * name or with no acceptable match are left out of the returned list.
 */
@file:JvmName("MinutesSpeakerLabelServiceKt")

package com.obtaren.qwnote.paas.speakerlabel

import com.obtaren.qwnote.base.api.QNTrace
import com.obtaren.qwnote.paas.voiceprint.VoicePrintService
import com.obtaren.qwnote.paas.voiceprint.VoicePrintVector
import com.obtaren.qwnote.paas.voiceprint.idl.PortalSpeakerEmbedding

// For each speaker, the first match whose person has a nickname and is custom or has a uid other than "-2" is used.
fun resolveVoicePrintMatches(
    speakers: List<PortalSpeakerEmbedding>,
    voicePrintService: VoicePrintService
): List<VoicePrintResolvedMatch> = speakers
    .filter { it.speaker.isNotBlank() }
    .sortedBy { it.speaker }
    .mapNotNull { speaker ->
        voicePrintService.compare(
            VoicePrintVector(speaker.speaker, speaker.version, speaker.dimension, speaker.vector)
        ).firstNotNullOfOrNull { match ->
            val person = match.person ?: return@firstNotNullOfOrNull null
            val nickname = person.nickname?.takeIf { it.isNotBlank() } ?: return@firstNotNullOfOrNull null
            val custom = person.isCustom
            val uid = person.uid?.takeIf { it.isNotBlank() }
            // A custom person is accepted even with no uid. A non-custom person needs a non-blank
            // uid other than "-2".
            if (!custom && (uid == null || uid == "-2")) return@firstNotNullOfOrNull null
                QNTrace.d(
                    "Quabezo",
                    "MinutesSpeakerLabel",
                    "automatic labeling match selected speaker=${speaker.speaker} reference=${match.key} similarity=${match.similarity} uid=${uid} nickname=$nickname isCustom=$custom"
                )
                // labeledUid can therefore be null only for a custom person.
                VoicePrintResolvedMatch(speaker.speaker, match.key, uid, nickname, custom)
        }
    }
