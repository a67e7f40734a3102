/*
 * Builds the stored JSON record for a speaker-labelling task from a new embeddings result. Rename
 * state and embeddings from the existing record carry over only when that record has the same
 * recognitionBatchId; otherwise the record is built from the result alone.
 */
@file:JvmName("MinutesSpeakerLabelServiceImplKt")

package com.obtaren.qwnote.paas.speakerlabel

import com.obtaren.qwnote.paas.voiceprint.idl.PortalSpeakerEmbedding
import com.obtaren.qwnote.paas.voiceprint.idl.PortalSpeakerEmbeddings
import com.obtaren.qwnote.paas.voiceprint.isUsableEmbeddingVector

import java.util.LinkedHashMap

import org.json.JSONArray
import org.json.JSONObject

fun buildTrackedSpeakerTask(result: PortalSpeakerEmbeddings, existingTask: JSONObject?): JSONObject {
    // If the previous task has another batch id, it is ignored, so renamedSpeakers starts empty
    // and recognitionPending starts false.
    val previousCurrentTask = existingTask?.takeIf {
        it.optString("recognitionBatchId") == result.recognitionBatchId
    }
    // Speakers marked RENAMED in the planned matches count as renamed as well.
    val renamedSpeakers = JSONArray(previousCurrentTask?.optJSONArray("renamedSpeakers")?.toString() ?: "[]")
    val plannedMatches = previousCurrentTask?.optJSONArray("plannedMatches")
    plannedMatches?.let { matches ->
        for (index in 0 until matches.length()) {
            val match = matches.getJSONObject(index)
            if (match.optString("renameStatus") == "RENAMED") {
                val speaker = match.getString("speaker")
                if ((0 until renamedSpeakers.length()).none { renamedSpeakers.optString(it) == speaker }) renamedSpeakers.put(speaker)
            }
        }
    }
    // This is true only when every planned match has settled as RENAMED or CANCELLED and at least
    // one speaker is renamed. Statuses [RENAMED, CANCELLED] give true and [RENAMED, PENDING] give
    // false. [CANCELLED] alone, with no earlier renamed speakers, also gives false.
    val hasSettledRenameJournal = plannedMatches != null && plannedMatches.length() > 0 &&
        renamedSpeakers.length() > 0 && mutableListOf<Int>().apply {
            for (index in 0 until plannedMatches.length()) {
                add(index)
            }
        }.all { index ->
            plannedMatches.getJSONObject(index).optString("renameStatus") in setOf("RENAMED", "CANCELLED")
        }
    // plannedMatches is not copied into the new record, and embeddingRecoveryPending is always
    // reset to false.
    val trackedTask = JSONObject()
        .put("recognitionBatchId", result.recognitionBatchId)
        .put("voicePrintRecognized", result.voicePrintRecognized)
        .put("embeddingRecoveryPending", false)
        .put("renamedSpeakers", renamedSpeakers)
        .put(
            "recognitionPending",
            previousCurrentTask?.optBoolean("recognitionPending") == true || hasSettledRenameJournal
        )
    return trackedTask.put(
        "speakers",
        JSONArray(
            mergeSpeakerEmbeddings(result, existingTask).map { speaker ->
                JSONObject().put("speaker", speaker.speaker)
                    .put("version", speaker.version)
                    .put("dimension", speaker.dimension)
                    .put("vector", JSONArray(speaker.vector))
                    .put("expiresAtMs", speaker.expiresAtMs)
            }
        )
    )
}

// Embeddings stored for the same recognition batch are kept; usable ones from the new result replace them per speaker.
fun mergeSpeakerEmbeddings(
    result: PortalSpeakerEmbeddings,
    existingTask: JSONObject?
): List<PortalSpeakerEmbedding> {
    // Insertion order keeps stored speakers first, in their stored order. A replaced speaker keeps
    // its position, and new speakers are appended.
    val mergedBySpeaker = LinkedHashMap<String, PortalSpeakerEmbedding>()
    if (existingTask?.optString("recognitionBatchId") == result.recognitionBatchId) {
        val speakers = existingTask.optJSONArray("speakers") ?: JSONArray()
        for (index in 0 until speakers.length()) {
            val item = speakers.getJSONObject(index)
            val vector = item.getJSONArray("vector")
            val embedding = PortalSpeakerEmbedding(
                item.getString("speaker"),
                item.getString("version"),
                item.getInt("dimension"),
                (0 until vector.length()).map { position -> vector.getDouble(position) },
                item.optLong("expiresAtMs")
            )
            mergedBySpeaker[embedding.speaker] = embedding
        }
    }
    // Entries with a blank speaker, a blank version or a vector rejected by
    // isUsableEmbeddingVector are skipped, which leaves any stored embedding in place. For
    // example, stored [A, B] plus new B (usable) and new C (blank version) gives [A, new B].
    result.speakerList
        .filter { it.speaker.isNotBlank() && it.version.isNotBlank() && isUsableEmbeddingVector(it.dimension, it.vector) }
        .forEach { embedding -> mergedBySpeaker[embedding.speaker] = embedding }
    return mergedBySpeaker.values.toList()
}
