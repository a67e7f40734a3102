/*
 * Turns Quabezo transcription events into the app's realtime transcript model.
 * parseQuabezoRealtimeTranscript filters events by task and event type, reads the JSON content and
 * joins stable and dynamic text. mapQuabezoTranscriptStartMs places each segment on the recording
 * timeline from either an absolute timestamp or the ASR and conference offsets. toPublicLanguage
 * copies language entries into the public type field by field.
 */
package com.obtaren.qwnote.quabezo.realtime

import com.obtaren.qwnote.paas.record.RealtimeTranscript
import com.obtaren.qwnote.paas.record.RealtimeTranslationLanguage
import com.obtaren.qwnote.paas.record.idl.TranscribeResult
import org.json.JSONException
import org.json.JSONObject

/**
 * Arguments are passed by position, so reordering either side would silently swap string fields.
 */
internal fun QuabezoRealtimeLanguage.toPublicLanguage(): RealtimeTranslationLanguage =
    RealtimeTranslationLanguage(key, name, nativeName, tips, matchId, commerceAvailable)

/**
 * Returns a non-negative start time relative to record start, with absolute timestamps taking
 * precedence over offsets.
 */
internal fun mapQuabezoTranscriptStartMs(
    asrStartTimeMs: Long,
    confStartTimeMs: Long,
    recordStartTimeMs: Long,
    absoluteTimestampMs: Long = 0L
): Long {
    val fallbackStartMs = asrStartTimeMs.coerceAtLeast(0L)
    if (absoluteTimestampMs > 0L && recordStartTimeMs > 0L) {
        // Example: timestamp 12000 and record start 10000 give 2000, and a timestamp before record
        // start is clamped to 0.
        return (absoluteTimestampMs - recordStartTimeMs).coerceAtLeast(0L)
    }
    // If the conference or record start is missing, the clamped ASR start is returned unchanged.
    if (confStartTimeMs <= 0L || recordStartTimeMs <= 0L) {
        return fallbackStartMs
    }

    // Shifts the ASR start by the gap between conference and record starts. Example: ASR 500,
    // conference 10000 and record 8000 give 2500, while conference 8000 and record 10000 give 500
    // - 2000, clamped to 0.
    return if (confStartTimeMs >= recordStartTimeMs) {
        val delta = confStartTimeMs - recordStartTimeMs
        // Saturates at Long.MAX_VALUE instead of wrapping to a negative value.
        if (fallbackStartMs > Long.MAX_VALUE - delta) Long.MAX_VALUE else fallbackStartMs + delta
    } else {
        (fallbackStartMs - (recordStartTimeMs - confStartTimeMs)).coerceAtLeast(0L)
    }
}

/**
 * Returns null for other tasks, other event types, blank text or malformed JSON, so callers can
 * simply drop those events.
 */
internal fun parseQuabezoRealtimeTranscript(
    result: TranscribeResult,
    expectedTaskId: Long,
    confStartTimeMs: Long = 0L,
    recordStartTimeMs: Long = 0L
): RealtimeTranscript? {
    return try {
        if (result.taskId != expectedTaskId || result.eventEnum != 4) {
            return null
        }
        // Null content becomes an empty string, which JSONObject rejects with JSONException, so
        // the catch below returns null.
        val payload = JSONObject(result.content.orEmpty())
        val isTranslateResult = payload.optBoolean("isTranslateResult", false)
        // A missing or non-positive timestamp becomes null and is passed on as 0, which sends the
        // mapper to its offset path.
        val absoluteTimestampMs = payload.optLong("timestamp").takeIf { it > 0L }
        val startMs = mapQuabezoTranscriptStartMs(
            asrStartTimeMs = payload.optLong("startTime"),
            confStartTimeMs = confStartTimeMs,
            recordStartTimeMs = recordStartTimeMs,
            absoluteTimestampMs = absoluteTimestampMs ?: 0L
        )

        // Concatenates the result of every stableResult entry in array order, and missing entries
        // add nothing.
        val stableText = buildString {
            val stableArray = payload.optJSONArray("stableResult")
            if (stableArray != null) {
                for (index in 0 until stableArray.length()) {
                    append(stableArray.optJSONObject(index)?.optString("result").orEmpty())
                }
            }
        }
        val dynamicObj = payload.optJSONObject("dynamicResult")
        val dynamicText = dynamicObj?.optString("result").orEmpty()
        val firstStable = payload.optJSONArray("stableResult")?.optJSONObject(0)
        // Target language and index come from the first stable entry and fall back to
        // dynamicResult when blank or negative. The index is -1 when neither source has one.
        val targetLang = firstStable?.optString("targetLang").orEmpty().ifBlank {
            dynamicObj?.optString("targetLang").orEmpty()
        }
        val translateIndex = firstStable?.optLong("index", -1L)?.takeIf { it >= 0L }
            ?: dynamicObj?.optLong("index", -1L)
            ?: -1L

        // Stable text comes before dynamic text, and a blank join drops the event.
        val text = (stableText + dynamicText).takeIf { it.isNotBlank() } ?: return null
        // Only ParagraphEnd events are marked final.
        RealtimeTranscript(
            sequence = result.sequence?.takeIf { it > 0L } ?: payload.optLong("index"),
            startMs = startMs,
            text = text,
            final = result.textType == "ParagraphEnd",
            stableText = stableText,
            dynamicText = dynamicText,
            isTranslationResult = isTranslateResult,
            translationLanguage = targetLang,
            translationIndex = translateIndex,
            timestamp = absoluteTimestampMs
        )
    } catch (_: JSONException) {
        null
    }
}
