/*
 * Persists each language's chosen voice ID in private shared preferences. Each entry is keyed as
 * the account scope key, a colon, then the language.
 */
package com.obtaren.qwnote.paas.record

import android.content.Context
import android.content.SharedPreferences
import com.obtaren.qwnote.base.api.AccountStorageScope

class RealtimeVoiceSelectionStore(context: Context, accountId: String) {
    private val preferences: SharedPreferences = context.applicationContext
        .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    private val scopeKey = AccountStorageScope.key(accountId)

    fun save(selections: Map<String, String>) {
        preferences.edit().apply {
            selections.forEach { (language, voiceId) ->
                if (language.isNotBlank() && voiceId.isNotBlank()) {
                    putString("$scopeKey:$language", voiceId)
                }
            }
            apply()
        }
    }

    fun selectedVoiceId(language: String): String {
        // Returns an empty string when nothing is stored for this language.
        return preferences.getString("$scopeKey:$language", null).orEmpty()
    }

    private companion object {
        const val PREFERENCES_NAME = "minutes_realtime_voice_selection"
    }
}
