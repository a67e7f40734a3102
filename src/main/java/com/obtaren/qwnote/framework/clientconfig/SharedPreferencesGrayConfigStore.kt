/*
 * Stores one gray config snapshot per account in SharedPreferences as a JSON string keyed by the
 * account id, and reads it back. save writes an object with a numeric version and a map of string
 * values. load parses that shape and returns null when nothing is stored, when the JSON is
 * malformed or when the shape is wrong, so callers treat any bad record as absent.
 */
package com.obtaren.qwnote.framework.clientconfig

import android.content.SharedPreferences

import com.obtaren.qwnote.rpc.LiteRpcLog

import org.json.JSONException
import org.json.JSONObject

class SharedPreferencesGrayConfigStore(
    private val preferences: SharedPreferences
) : GrayConfigStore {

    override fun load(accountId: String): GrayConfigSnapshot? {
        val raw = preferences.getString(accountId, null) ?: return null
        return try {
            val root = JSONObject(raw)
            val version = root.getLong("version")
            // A negative version is treated like a missing record rather than an error.
            if (version < 0) return null

            val values = root.getJSONObject("values")
            val parsedValues = mutableMapOf<String, String>()
            val keys = values.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = values.get(key)
                // A single non-string value, such as a number or nested object, discards the whole
                // snapshot, not just that key.
                if (value !is String) return null
                parsedValues[key] = value
            }
            GrayConfigSnapshot(
                version = version,
                values = parsedValues
            )
        } catch (e: JSONException) {
            LiteRpcLog.w(TAG, "ignoring malformed persisted gray config")
            null
        }
    }

    override fun save(accountId: String, snapshot: GrayConfigSnapshot) {
        val root = JSONObject()
            .put("version", snapshot.version)
            .put("values", JSONObject(snapshot.values))
        preferences.edit()
            .putString(accountId, root.toString())
            .apply()
    }

    private companion object {
        const val TAG = "GrayConfig"
    }
}
