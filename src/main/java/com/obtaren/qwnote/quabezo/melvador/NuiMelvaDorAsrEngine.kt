/*
 * Extracts transcript text from an NUI AsrResult, trying asrResult first and allResponse second.
 */
package com.obtaren.qwnote.quabezo.melvador

import com.alibaba.idst.nui.AsrResult
import org.json.JSONException
import org.json.JSONObject

internal fun parseNuiMelvaDorTranscript(result: AsrResult?): String? {
    return listOf(result?.asrResult, result?.allResponse)
        .filter { !it.isNullOrBlank() }
        .firstNotNullOfOrNull { rawResponse ->
            val root = rawResponse?.let {
                // Text that is not JSON is returned as it is, so plain "hello" gives "hello". JSON
                // without a payload moves on to the next candidate.
                try {
                    JSONObject(it)
                } catch (e: JSONException) {
                    null
                }
            }
                ?: return@firstNotNullOfOrNull rawResponse
            val payload = root.optJSONObject("payload") ?: return@firstNotNullOfOrNull null
            // payload.result wins; otherwise sentence.text is used, so
            // {"payload":{"sentence":{"text":"hi"}}} gives "hi". Both blank gives null.
            payload.optString("result").takeIf { it.isNotBlank() }
                ?: payload.optJSONObject("sentence")
                    ?.optString("text")
                    ?.takeIf { it.isNotBlank() }
        }
}
