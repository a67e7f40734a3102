/*
 * Converts RPC bodies and header maps between org.json values and raw UTF-8 bytes or string maps
 * for the websocket channel.
 */
package com.obtaren.qwnote.rpc.websocket

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

internal object LiteRpcJson {

    fun bodyToBytes(body: Any?): ByteArray {
        // Null and JSONObject.NULL both become an empty body; anything else, including a plain
        // String, is sent as its toString text.
        val text = when (body) {
            null, JSONObject.NULL -> ""
            is JSONObject -> body.toString()
            is JSONArray -> body.toString()
            else -> body.toString()
        }
        return text.toByteArray(Charsets.UTF_8)
    }

    fun headersToMap(json: JSONObject?): Map<String, String> {
        if (json == null) return emptyMap()
        val out = LinkedHashMap<String, String>()
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            out[key] = json.optString(key)
        }
        return out
    }

    fun mapToJson(map: Map<String, String>): JSONObject {
        val out = JSONObject()
        for ((key, value) in map) {
            out.put(key, value)
        }
        return out
    }

    /**
     * Empty or blank payloads yield null, and text the tokenizer rejects comes back as the trimmed
     * String.
     */
    fun parseBody(payload: ByteArray): Any? {
        if (payload.isEmpty()) return null
        val text = payload.toString(Charsets.UTF_8).trim()
        if (text.isEmpty()) return null
        return try {
            JSONTokener(text).nextValue()
        } catch (_: JSONException) {
            text
        }
    }
}
