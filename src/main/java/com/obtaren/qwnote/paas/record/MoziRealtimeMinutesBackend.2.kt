/*
 * Turns Mozi transcription events into RealtimeTranscript values and builds the JoinConfRequest
 * for joining an RTC translate conference. The parser drops events for other tasks, non-text
 * events, and empty or blank text. The join builder patches the conference config JSON and then
 * attaches it with the token.
 */
package com.obtaren.qwnote.paas.record

import com.alibaba.analytics.core.store.a_2
import com.alibaba.android.mozisdk.conf.ConfPreset
import com.alibaba.android.mozisdk.conf.ConfType
import com.alibaba.android.mozisdk.request.JoinConfRequest
import com.obtaren.qwnote.paas.record.idl.TranscribeResult
import org.json.JSONException
import org.json.JSONObject

internal fun parseMoziRealtimeTranscript(result: TranscribeResult, expectedTaskId: Long): RealtimeTranscript? {
    // Event 4 carries transcription text
    if (result.taskId != expectedTaskId || result.eventEnum != 4) return null
    // textType only decides isFinal: "ParagraphEnd" marks a final transcript, and null counts as
    // non-final.
    val textType = result.textType ?: ""
    val content = result.content ?: ""
    if (content.isEmpty()) return null

    // Malformed non-empty content makes JSONObject throw JSONException, which is not caught here
    // and reaches the caller.
    val root = JSONObject(content)
    val isTranslateResult = root.optBoolean("isTranslateResult", false)

    // Stable segments are joined in array order; a null item or a missing result field adds
    // nothing.
    val stableText = StringBuilder()
    root.optJSONArray("stableResult")?.let { array ->
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i)
            stableText.append(item?.optString("result") ?: "")
        }
    }
    val dynamicObj = root.optJSONObject("dynamicResult")
    val dynamicText = dynamicObj?.optString("result") ?: ""
    val text = a_2.a(stableText.toString(), dynamicText)

    if (text.isBlank()) return null

    val firstStable = root.optJSONArray("stableResult")?.optJSONObject(0)
    // The target language comes from the first stable segment, falling back to the dynamic result
    // when that is blank.
    val targetLang = (firstStable?.optString("targetLang") ?: "").ifBlank { dynamicObj?.optString("targetLang") ?: "" }
    // The first stable index is used if it is 0 or more, else the dynamic index, else -1; e.g. no
    // stable index and a dynamic index of 7 gives 7.
    val releaseIndex = (firstStable?.optLong("index", -1L) ?: -1L).takeIf { it >= 0L }
        ?: dynamicObj?.optLong("index", -1L) ?: -1L
    // A sequence of null or 0 falls back to the root "index", which is 0 when absent.
    val sequence = result.sequence?.takeIf { it > 0L } ?: root.optLong("index")

    // A negative startTime is clamped to 0, and a timestamp of 0 or less becomes null.
    return RealtimeTranscript(
        sequence = sequence,
        text = text,
        stableText = stableText.toString(),
        dynamicText = dynamicText,
        isFinal = textType == "ParagraphEnd",
        startTimeMs = root.optLong("startTime").coerceAtLeast(0L),
        serverTimestamp = root.optLong("timestamp").takeIf { it > 0L },
        isTranslateResult = isTranslateResult,
        targetLang = targetLang,
        releaseIndex = releaseIndex
    )
}

internal fun createRtcTranslateTaskJoinRequest(
    rtcTranslateTask: RtcTranslateTaskDescriptor,
    usesExternalAudio: Boolean,
    multiClientJoin: Boolean = false
): JoinConfRequest {
    val request = JoinConfRequest(rtcTranslateTask.confId)
    request.type = ConfType.VideoConf
    request.bizType = "a1_transcribe"
    request.preset = ConfPreset().apply {
        cameraOpen = false
        micOpen = true
    }
    request.independent = true
    // When audio is supplied externally, the SDK's own recording is turned off.
    request.disableAudioRecord = usesExternalAudio

    val confToken = rtcTranslateTask.confToken
    val confConfig = rtcTranslateTask.confConfig
    // Malformed confConfig is replaced by an empty object, so the patched keys below are still
    // sent.
    val root = try {
        JSONObject(confConfig)
    } catch (_: JSONException) {
        JSONObject()
    }
    val sdkConfig = root.optJSONObject("dalveVexSdkConfig") ?: JSONObject().also {
        root.put("dalveVexSdkConfig", it)
    }

    // sdkConfig is the same instance held inside root, so this put changes what root.toString()
    // later emits.
    sdkConfig.put("enableAudioRSApi", true)

    val audioConfig = root.optJSONObject("dalveVexAudioConfig") ?: JSONObject().also {
        root.put("dalveVexAudioConfig", it)
    }
    audioConfig.put("enableGeneralAudioOpt", false)

    val confConfigJson = root.toString()
    request.setAccessInfo(confToken, confConfigJson)
    // A 4G device always joins as multi-client, whatever the argument says.
    request.multiClientJoin = multiClientJoin || rtcTranslateTask.is4GDevice
    return request
}

internal fun createRtcTranslateTaskReceiptJoinRequest(
    rtcTranslateTask: RtcTranslateTaskDescriptor,
    usesExternalAudio: Boolean,
    multiClientJoin: Boolean = false
): JoinConfRequest {
    // Delegates unchanged, so receipt and normal join requests are identical.
    return createRtcTranslateTaskJoinRequest(rtcTranslateTask, usesExternalAudio, multiClientJoin)
}
